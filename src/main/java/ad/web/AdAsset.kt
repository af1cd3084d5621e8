/*
 * Parses one ad of a bid from its JSON object. Each string field is empty when its key is missing,
 * and a missing click_trackers array gives an empty list.
 */
package ad.web

import core.strings
import org.json.JSONObject

class AdAsset(json: JSONObject) {
    val html: String = json.optString("html")
    val endcardHtml: String = json.optString("endcard_html")
    val endCardImageUrl: String = json.optString("end_card_image_url")
    val endCardTitle: String = json.optString("end_card_title")
    val ctaText: String = json.optString("cta_text")
    val ctaImageUrl: String = json.optString("cta_image_url")
    val clickUrl: String = json.optString("click_url")
    val clickTrackers: List<String> = json.optJSONArray("click_trackers").strings()
}
