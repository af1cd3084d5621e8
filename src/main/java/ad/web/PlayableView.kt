/*
 * Hosts an HTML playable in a WebView that is created on start and torn down on stop. start wires
 * the page to a PlayableBridge, loads the markup and arms a timer that ends play through the
 * bridge. stop cancels that timer and destroys the WebView, so the host must call stop before it
 * discards the renderer.
 */
package ad.web

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

/**
 * Renders a playable ([AdAsset.html]) in a WebView. The page reaches [PlayableBridge] as the
 * global object scBridge; the bridge reads this view's state on [handler].
 */
internal class PlayableView(
    private val context: Context,
    private val asset: AdAsset,
) : AdRenderer {

    override val view: FrameLayout = FrameLayout(context)
    internal val handler = Handler(Looper.getMainLooper())
    internal var listener: AdEventListener? = null
    internal var active = false
    internal var started = false
    internal var closed = false
    internal var timeout: Runnable? = null
    private var webView: WebView? = null

    override fun setListener(listener: AdEventListener?) {
        this.listener = listener
    }

    override fun start() {
        val wv = WebViewFactory.create(context)
        if (wv == null) {
            // SCAdActivity passes this error to onClosed, which goes on to the asset's end card.
            listener?.onError(this, IllegalStateException("playable webview unavailable (WebView provider missing)"))
            return
        }
        webView = wv
        // The bridge is reachable only from script, so the page needs JavaScript.
        wv.settings.javaScriptEnabled = true
        val bridge = PlayableBridge(this)
        wv.addJavascriptInterface(bridge, "scBridge")
        view.addView(wv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // The same base URL as the end card.
        wv.loadDataWithBaseURL("https://cdn.adnetwork.example/", asset.html, "text/html", "UTF-8", null)
        active = true
        // After its longest play time the playable closes as if the page had called close().
        timeout = Runnable { bridge.close() }.also { handler.postDelayed(it, MAX_PLAY_MS) }
    }

    override fun stop() {
        active = false
        timeout?.let { handler.removeCallbacks(it) }
        timeout = null
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        webView = null
    }

    override fun pause() = Unit
    override fun setVisible(visible: Boolean) = Unit
    override fun release() = Unit

    companion object {
        const val MAX_PLAY_MS = 60_000L
    }
}
