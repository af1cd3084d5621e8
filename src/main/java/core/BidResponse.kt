/*
 * Reads a bid answer into plain fields. Missing strings become empty, missing numbers zero and
 * missing arrays empty lists. A missing expires_at therefore gives 0, which makes the ad count as
 * already expired.
 */
package core

import ad.web.AdAsset
import org.json.JSONArray
import org.json.JSONObject

/**
 * One bid of the ad server, parsed from the JSON of `POST /v1/bid`. Revenue is in micro USD;
 * [expiresAt] is epoch milliseconds.
 */
class BidResponse(json: JSONObject) {
    val adId: String = json.optString("ad_id")
    val creativeId: String = json.optString("creative_id")
    val revenueMicroUsd: Long = json.optLong("revenue_micro_usd")
    val expectedRevenueMicroUsd: Long = json.optLong("expected_revenue_micro_usd")
    val revenuePrecision: String = json.optString("revenue_precision")
    val dspName: String = json.optString("dsp_name")
    val countryCode: String = json.optString("country_code")
    val expiresAt: Long = json.optLong("expires_at")
    val clickTrackers: List<String> = json.optJSONArray("click_trackers").strings()
    val ads: List<AdAsset> = json.optJSONArray("ads").let { a ->
        List(a?.length() ?: 0) { AdAsset(a!!.getJSONObject(it)) }
    }
}

/** The strings of a JSON array; a missing array gives none. */
internal fun JSONArray?.strings(): List<String> = List(this?.length() ?: 0) { this!!.getString(it) }
