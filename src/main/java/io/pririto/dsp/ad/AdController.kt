/*
 * Models a loaded full-screen ad and its one-time show. show checks expiry and whether another ad
 * activity is on screen. It then leaves itself in SCAdActivity.pendingAd and starts the activity,
 * which picks it up and later calls onClickThrough and onClosed. Subclasses change only what
 * closing does.
 */
package io.pririto.dsp.ad

import android.content.Intent
import core.AdActivityHolder
import core.BidResponse
import io.pririto.dsp.SCDspSDK
import io.pririto.dsp.SCError

/** A loaded full-screen ad. [show] hands it to [SCAdActivity], which reports back through it. */
abstract class AdController internal constructor(val bidResponse: BidResponse) {
    var listener: SCAdListener? = null
    var revenueListener: ((SCAdInfo) -> Unit)? = null
    private var shown = false

    /** Not yet shown and not expired. */
    fun isReady(): Boolean = !shown && System.currentTimeMillis() < bidResponse.expiresAt

    fun show(placement: String?) {
        when {
            System.currentTimeMillis() >= bidResponse.expiresAt -> listener?.onAdDisplayFailed(SCError.AdExpired)
            AdActivityHolder.activityRef?.get() != null -> listener?.onAdDisplayFailed(SCError.AdAlreadyShowing)
            else -> {
                val context = SCDspSDK.instance.appContext ?: return
                // Marked shown before the activity starts, so isReady turns false at once.
                shown = true
                SCAdActivity.pendingAd = this
                // The flag is needed because the application context is not an activity.
                context.startActivity(
                    Intent(context, SCAdActivity::class.java)
                        .putExtra(SCAdActivity.EXTRA_PLACEMENT, placement)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    internal fun onClickThrough() {
        listener?.onAdClicked()
    }

    /** The ad screen closed; [endCardShown] tells whether the user reached an end card. */
    internal open fun onClosed(endCardShown: Boolean) {
        listener?.onAdHidden()
    }
}

class SCInterstitialAd(bidResponse: BidResponse) : AdController(bidResponse)

/** Rewards the user when the ad screen closes after its end card was shown. */
class SCRewardedAd(bidResponse: BidResponse) : AdController(bidResponse) {
    override fun onClosed(endCardShown: Boolean) {
        // The reward callback comes before onAdHidden.
        if (endCardShown) listener?.onUserRewarded()
        super.onClosed(endCardShown)
    }
}
