/*
 * Builds tracking URLs for ad events and hands them to one background sender, together with
 * click-tracker URLs and posted bodies. Every public send path returns early until the base URL is
 * set. Each request then goes through httpRequest on a single daemon thread, in the order it was
 * submitted.
 */
package ad.web

import io.pririto.dsp.SCDspSDK
import io.pririto.dsp.httpRequest
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Sends tracking requests to the ad server under [baseUrl], which initialization sets. Nothing is
 * sent while it is empty.
 */
internal object AnalyticsTracker {
    val instance: AnalyticsTracker get() = this

    /**
     * Volatile because initialization writes it while ad code reads it from other threads.
     */
    @Volatile
    var baseUrl = ""

    /**
     * The field is replaceable and Sender is open, so a different sender can take every request.
     */
    var sender = Sender()

    /** Milliseconds the app has been in the foreground, when something measures it. */
    var foregroundMs: (() -> Long)? = null

    fun clock(): Long = System.currentTimeMillis()

    fun commonParams(): String {
        val sdk = SCDspSDK.instance
        val bundle = sdk.appContext?.packageName ?: ""
        val key = sdk.params?.sdkKey ?: ""
        return "&sdk_key=${URLEncoder.encode(key, "UTF-8")}&bundle=${URLEncoder.encode(bundle, "UTF-8")}&os=android"
    }

    fun trackAdEvent(event: String, adId: String, extra: String) {
        if (baseUrl.isEmpty()) return
        // For example, impression with no foregroundMs gives
        // base/v1/tr/tracking/impression?ts=<now>&fg_ms=-1&ad_id=<id><extra>, followed by the
        // sdk_key, bundle and os parameters.
        sender.send(
            "$baseUrl/v1/tr/tracking/$event?ts=${clock()}&fg_ms=${foregroundMs?.invoke() ?: -1L}" +
                "&ad_id=$adId$extra${commonParams()}",
            true,
        )
    }

    fun track(urls: List<String>) {
        if (baseUrl.isEmpty()) return
        urls.forEach { sender.send(it, true) }
    }

    /** Sends requests one at a time on its own thread, in the order they were given. */
    open class Sender {
        private val executor = Executors.newSingleThreadExecutor { Thread(it, "sc-tracker").apply { isDaemon = true } }

        /** GETs [url]; with [retry], a failed attempt is made once more. */
        open fun send(url: String, retry: Boolean) {
            executor.execute {
                // Only a thrown exception counts as a failure. An HTTP error status returns
                // normally and is not retried.
                if (runCatching { httpRequest("GET", url) }.isFailure && retry) runCatching { httpRequest("GET", url) }
            }
        }

        open fun post(url: String, body: String) {
            executor.execute { runCatching { httpRequest("POST", url, body) } }
        }
    }
}
