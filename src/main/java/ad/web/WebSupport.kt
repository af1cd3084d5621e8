/*
 * Collects small WebView helpers. A replaceable factory turns a failed construction into null, a
 * client marks an end card as loaded, a script bridge forwards postMessage calls to a handler, and
 * a helper opens a URL in another app.
 */
package ad.web

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

internal object WebViewFactory {
    /** Makes the WebView; tests replace it to act as a device without a WebView provider. */
    var provider: (Context) -> WebView = ::WebView

    /** A WebView, or null when the device cannot make one (no WebView provider). */
    fun create(context: Context): WebView? = runCatching { provider(context) }.getOrNull()
}

internal class EndCardWebViewClient(private val renderer: EndCardRenderer) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        renderer.loaded = true
    }
}

/** Receives the page's bridge calls: an event name and its data. */
internal fun interface BridgeHandler {
    fun onEvent(event: String, data: String?)
}

/** The object a page reaches as a global; it calls `postMessage(event, data)`. */
internal class BridgeInterface(private val handler: BridgeHandler) {
    @JavascriptInterface
    fun postMessage(event: String, data: String?) = handler.onEvent(event, data)
}

internal object UrlOpener {
    fun open(context: Context, url: String) {
        // FLAG_ACTIVITY_NEW_TASK lets this start an activity from a context that is not an
        // activity, such as the application context.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
