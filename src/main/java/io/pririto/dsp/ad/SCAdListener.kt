/*
 * Declares the callbacks an app receives for an ad. Also builds the revenue summary handed to
 * revenue listeners from a bid, turning empty strings into null.
 */
package io.pririto.dsp.ad

import core.BidResponse
import io.pririto.dsp.SCError

/** Callbacks of an ad; each does nothing unless overridden. */
interface SCAdListener {
    fun onAdLoaded() {}
    /** [error] is null when the server had no bid. */
    fun onAdLoadFailed(error: SCError?) {}
    fun onAdDisplayed() {}
    fun onAdDisplayFailed(error: SCError) {}
    fun onAdClicked() {}
    fun onAdHidden() {}
    fun onUserRewarded() {}
}

/** Revenue data of a shown ad; empty strings of the bid become null. */
class SCAdInfo(bid: BidResponse) {
    val revenueMicroUsd: Long = bid.revenueMicroUsd
    val expectedRevenueMicroUsd: Long = bid.expectedRevenueMicroUsd
    /**
     * For example, a bid with no creative_id gives null here, not an empty string.
     */
    val creativeIdentifier: String? = bid.creativeId.ifEmpty { null }
    val revenuePrecision: String? = bid.revenuePrecision.ifEmpty { null }
    val dspName: String? = bid.dspName.ifEmpty { null }
    val countryCode: String? = bid.countryCode.ifEmpty { null }
}
