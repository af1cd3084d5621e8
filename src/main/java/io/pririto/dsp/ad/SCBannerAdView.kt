/*
 * Loads an inline ad on demand and renders the first ad's HTML in a fixed-size WebView. load
 * requests a banner or MREC bid on a main-thread scope. The bid then drives the view, the loaded
 * and revenue callbacks and the impression event. destroy cancels that scope and frees the
 * WebView.
 */
package io.pririto.dsp.ad

import ad.web.AnalyticsTracker
import ad.web.UrlOpener
import ad.web.WebViewFactory
import android.app.Activity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import core.BidResponse
import io.pririto.dsp.SCAdResult
import io.pririto.dsp.SCDspSDK
import io.pririto.dsp.SCError
import java.net.URLEncoder
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** A banner (320x50 dp) or MREC (300x250 dp) that shows the first ad of its bid in a WebView. */
class SCBannerAdView(private val activity: Activity) : FrameLayout(activity) {
    var adUnitId = ""
    var isMrec = false
    var placement: String? = null
    var listener: SCAdListener? = null
    var revenueListener: ((SCAdInfo) -> Unit)? = null

    private val scope = MainScope()
    private var webView: WebView? = null

    fun load() {
        scope.launch {
            // The cast holds because request's default make passes the BidResponse through
            // unchanged.
            when (val result = SCDspSDK.instance.request(adUnitId, if (isMrec) "mrec" else "banner")) {
                is SCAdResult.Loaded -> show(result.ad as BidResponse)
                is SCAdResult.Error -> listener?.onAdLoadFailed(result.error)
                SCAdResult.NoBid -> listener?.onAdLoadFailed(null)
            }
        }
    }

    private fun show(bid: BidResponse) {
        // The trailing ?: Unit gives the early return a Unit value when no listener is set.
        val wv = WebViewFactory.create(activity) ?: return listener?.onAdLoadFailed(SCError.CreativeLoadFailed) ?: Unit
        wv.settings.javaScriptEnabled = true
        // The page itself stays in the banner; a link the user taps opens outside the app.
        wv.webViewClient = object : WebViewClient() {
            @Suppress("OVERRIDE_DEPRECATION") // still called by the platform's default implementation
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                UrlOpener.open(activity, url)
                AnalyticsTracker.instance.trackAdEvent("click", bid.adId, "")
                listener?.onAdClicked()
                // Returning true keeps the WebView from navigating, and every link tap counts as a
                // click.
                return true
            }
        }
        val density = resources.displayMetrics.density
        val (width, height) = if (isMrec) 300 to 250 else 320 to 50
        // Sizes are in dp; at density 2.0 a banner is 640 by 100 pixels.
        addView(wv, LayoutParams((width * density).toInt(), (height * density).toInt()))
        webView = wv
        // A bid with no ads loads an empty page, and the callbacks below still report it as
        // loaded.
        wv.loadDataWithBaseURL("https://cdn.adnetwork.example/", bid.ads.firstOrNull()?.html ?: "", "text/html", "UTF-8", null)

        listener?.onAdLoaded()
        revenueListener?.invoke(SCAdInfo(bid))
        val p = URLEncoder.encode(placement ?: "", "UTF-8")
        AnalyticsTracker.instance.trackAdEvent("impression", bid.adId, "&placement=$p")
    }

    /** Cancels a load still running and tears the WebView down. */
    fun destroy() {
        // Cancelling first keeps a request still in flight from adding a WebView afterwards.
        scope.cancel()
        webView?.let {
            removeView(it)
            it.destroy()
        }
        webView = null
    }
}
