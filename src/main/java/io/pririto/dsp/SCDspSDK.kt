/*
 * Holds the SDK's process-wide state and its two server calls. initialize posts to /v1/init; on
 * success it stores the context, params, end-card template and creative cache, and only then turns
 * tracking on. request checks that state, posts a bid request with the current privacy flags,
 * prefetches the bid's images and wraps the outcome. Outcomes come back as SCAdResult values
 * rather than exceptions, except from initialize, which rethrows. httpRequest is the single
 * blocking HTTP helper that the SDK and the tracker share.
 */
package io.pririto.dsp

import ad.web.AnalyticsTracker
import ad.web.CreativeCache
import android.content.Context
import core.BidResponse
import io.pririto.dsp.ad.SCInterstitialAd
import io.pririto.dsp.ad.SCRewardedAd
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** What [SCDspSDK.initialize] needs: the app's key and the ad server's base URL. */
data class SCInitParams(val sdkKey: String, val serverURL: String)

/** Privacy signals sent with every bid request, under `regs`. */
object SCPrivacySettings {
    /**
     * Read afresh in every request, so a change applies from the next bid request on.
     */
    @Volatile var doNotSell = false
    @Volatile var ageRestrictedUser = false
    @Volatile var hasUserConsent = false
    @Volatile var usPrivacyString = ""
    @Volatile var tcfConsentString = ""
}

/**
 * Reasons an ad fails to load or show. SdkInitFailed and NetworkError carry a message.
 */
sealed class SCError {
    object NotInitialized : SCError()
    class SdkInitFailed(val detail: String) : SCError()
    class NetworkError(val detail: String) : SCError()
    object CreativeLoadFailed : SCError()
    object AdExpired : SCError()
    object AdAlreadyShowing : SCError()
}

/**
 * Outcome of an ad request; NoBid answers an HTTP 204.
 */
sealed class SCAdResult {
    /** [ad] is an [SCInterstitialAd] or [SCRewardedAd]; for a banner, the [BidResponse]. */
    class Loaded(val ad: Any) : SCAdResult()
    class Error(val error: SCError) : SCAdResult()
    object NoBid : SCAdResult()
}

/** Entry point of the SDK: initialization against the ad server, ad requests and ILRD. */
class SCDspSDK internal constructor() {

    companion object {
        @JvmStatic
        val instance = SCDspSDK()
    }

    /**
     * Volatile because initialize writes these on the caller's coroutine while requests read them
     * from IO threads.
     */
    @Volatile internal var appContext: Context? = null
    @Volatile internal var params: SCInitParams? = null
    @Volatile internal var creativeCache: CreativeCache? = null
    /**
     * While this is non-null, every request fails with SdkInitFailed, until an initialize
     * succeeds.
     */
    @Volatile private var initError: String? = null
    @Volatile private var endcardTemplate = ""

    /** Posts `/v1/init`; throws when the server is unreachable or refuses. */
    suspend fun initialize(context: Context, params: SCInitParams) {
        val answer = try {
            withContext(Dispatchers.IO) {
                val request = JSONObject().put("sdk_key", params.sdkKey).put("bundle", context.packageName)
                val (code, body) = httpRequest("POST", "${params.serverURL}/v1/init", request.toString())
                // The error body goes into the message, and the message then becomes initError.
                if (code != 200) throw IOException("HTTP $code $body")
                JSONObject(body)
            }
        } catch (e: Exception) {
            // Kept so later requests report why initialization failed.
            initError = e.message ?: e.toString()
            throw e
        }
        // The application context is kept rather than the one passed in, so an activity passed
        // here is not retained.
        val app = context.applicationContext
        endcardTemplate = answer.optString("endcard_template")
        creativeCache = CreativeCache(File(app.cacheDir, "sc_creatives"))
        appContext = app
        this.params = params
        initError = null
        // Set last, so tracking starts only once the rest of the state is in place.
        AnalyticsTracker.instance.baseUrl = params.serverURL
    }

    /** The end-card template of the init answer; "" when it gave none. */
    fun getEndcardDefaultTemplate(): String = endcardTemplate

    suspend fun requestInterstitial(adUnitId: String): SCAdResult =
        request(adUnitId, "interstitial", ::SCInterstitialAd)

    suspend fun requestRewarded(adUnitId: String): SCAdResult =
        request(adUnitId, "rewarded", ::SCRewardedAd)

    /**
     * Asks for a bid of [format] and fetches its images into the creative cache; [make] turns the
     * bid into the ad that [SCAdResult.Loaded] carries.
     */
    internal suspend fun request(
        adUnitId: String,
        format: String,
        make: (BidResponse) -> Any = { it },
    ): SCAdResult {
        // Checked before params, so a failed re-initialization reports its error even when an
        // earlier initialize had set params.
        initError?.let { return SCAdResult.Error(SCError.SdkInitFailed(it)) }
        val p = params ?: return SCAdResult.Error(SCError.NotInitialized)
        val cache = creativeCache ?: return SCAdResult.Error(SCError.NotInitialized)
        return withContext(Dispatchers.IO) {
            val regs = JSONObject()
                .put("do_not_sell", SCPrivacySettings.doNotSell)
                .put("age_restricted_user", SCPrivacySettings.ageRestrictedUser)
                .put("has_user_consent", SCPrivacySettings.hasUserConsent)
                .put("us_privacy_string", SCPrivacySettings.usPrivacyString)
                .put("tcf_consent_string", SCPrivacySettings.tcfConsentString)
            val request = JSONObject().put("sdk_key", p.sdkKey).put("ad_unit_id", adUnitId)
                .put("format", format).put("regs", regs)
            // Only an IOException maps to NetworkError here; other exceptions propagate to the
            // caller.
            val (code, body) = try {
                httpRequest("POST", "${p.serverURL}/v1/bid", request.toString())
            } catch (e: IOException) {
                return@withContext SCAdResult.Error(SCError.NetworkError(e.message ?: e.toString()))
            }
            when (code) {
                200 -> {
                    val bid = BidResponse(JSONObject(body))
                    try {
                        // Images are fetched one after another, and cached ones cost no download.
                        // One failed image fails the whole bid with CreativeLoadFailed.
                        for (ad in bid.ads) {
                            if (ad.endCardImageUrl.isNotEmpty()) cache.fetch(ad.endCardImageUrl)
                            if (ad.ctaImageUrl.isNotEmpty()) cache.fetch(ad.ctaImageUrl)
                        }
                        // make runs only after every image is on disk. The banner uses the default
                        // make, which passes the BidResponse through.
                        SCAdResult.Loaded(make(bid))
                    } catch (e: IOException) {
                        SCAdResult.Error(SCError.CreativeLoadFailed)
                    }
                }
                // A 204 answer means no bid. Any other status, for example 500, gives NetworkError
                // with the text HTTP 500.
                204 -> SCAdResult.NoBid
                else -> SCAdResult.Error(SCError.NetworkError("HTTP $code"))
            }
        }
    }

    /** Sends impression-level revenue data. The JSON is built first, so a NaN revenue throws. */
    fun trackILRD(
        revenue: Double,
        adUnitId: String,
        adFormat: String,
        mediationNetworkName: String,
        countryCode: String,
        mediationAdUnit: String,
        mediationCreativeId: String,
        mediationDspName: String,
        mediationNetworkPlacement: String,
        mediationRevenuePrecision: String,
    ) {
        val json = JSONObject()
            .put("revenue", revenue)
            .put("ad_unit_id", adUnitId)
            .put("ad_format", adFormat)
            .put("mediation_network_name", mediationNetworkName)
            .put("country_code", countryCode)
            .put("mediation_ad_unit", mediationAdUnit)
            .put("mediation_creative_id", mediationCreativeId)
            .put("mediation_dsp_name", mediationDspName)
            .put("mediation_network_placement", mediationNetworkPlacement)
            .put("mediation_revenue_precision", mediationRevenuePrecision)
        val tracker = AnalyticsTracker.instance
        // The post is queued on the tracker's thread. Before initialization the revenue data is
        // dropped.
        if (tracker.baseUrl.isNotEmpty()) tracker.sender.post("${tracker.baseUrl}/v1/tr/ilrd", json.toString())
    }
}

/** A blocking HTTP call, never on the main thread: the status and the body as text. */
internal fun httpRequest(method: String, url: String, body: String? = null): Pair<Int, String> {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.requestMethod = method
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        // The content type and output mode are set only with a body, so GET requests send neither.
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
        // Statuses of 400 and above are read from the error stream, which may be null; in that
        // case the body is an empty string.
        val stream = if (code < 400) conn.inputStream else conn.errorStream
        return code to (stream?.use { it.readBytes().decodeToString() } ?: "")
    } finally {
        // Disconnect runs on every path, including when reading throws.
        conn.disconnect()
    }
}
