/*
 * Builds an end card: start() picks an HTML template, fills its placeholders from the ad asset and
 * loads the result into a WebView placed inside a black, full-size FrameLayout. A JavaScript
 * interface named scBridge turns "click" events into listener callbacks on the main thread. stop()
 * detaches and destroys the WebView. If no HTML or no WebView can be produced, start() reports
 * onError and attaches nothing.
 */
package ad.web

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import io.pririto.dsp.SCDspSDK

/**
 * Renders a CTA end card in a WebView. The HTML template is the first non-empty of:
 *  1) [AdAsset.endcardHtml] — the end-card document shipped with the ad.
 *  2) [SCDspSDK.getEndcardDefaultTemplate] — an optional SDK-level template override.
 *  3) The bundled `assets/endcard_default.html`.
 *
 * The template's placeholders are filled from the asset before the HTML is loaded.
 */
internal class EndCardRenderer(
    private val context: Context,
    private val asset: AdAsset,
) : AdRenderer {

    override val view: FrameLayout = FrameLayout(context).apply {
        setBackgroundColor(Color.BLACK)
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
    }
    /**
     * Set only after start() has created a WebView and cleared by stop(), so a repeated stop()
     * does nothing.
     */
    private var webView: WebView? = null
    private var listener: AdEventListener? = null
    /**
     * Makes start() run at most once; stop() never resets it, so a stopped renderer cannot be
     * started again.
     */
    private var started = false
    internal var loaded = false
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Null when the SDK has no creative cache, in which case image URLs are used exactly as the
     * asset gives them.
     */
    private val cacheResolver = SCDspSDK.instance.creativeCache?.let { CreativeCacheResolver(it) }

    override fun setListener(listener: AdEventListener?) {
        this.listener = listener
    }

    override fun start() {
        if (started) return
        started = true

        // The ifEmpty chain falls through the three sources in order. Empty asset HTML uses the
        // SDK template, and an empty SDK template reads the bundled file. A failed read yields an
        // empty string instead of throwing.
        val template = asset.endcardHtml.ifEmpty {
            SCDspSDK.instance.getEndcardDefaultTemplate().ifEmpty {
                runCatching {
                    context.assets.open("endcard_default.html").bufferedReader(Charsets.UTF_8).use { it.readText() }
                }.getOrDefault("")
            }
        }

        val html = if (template.isNotEmpty()) {
            // Each cache lookup falls back to the asset's own URL when there is no cache or the
            // lookup returns null. An empty CTA text becomes "GET".
            TemplateFiller.fill(template, mapOf(
                TemplateKey.END_CARD_IMAGE_URL to (cacheResolver?.resolve(asset.endCardImageUrl) ?: asset.endCardImageUrl),
                TemplateKey.ENDCARD_TITLE to asset.endCardTitle,
                TemplateKey.CTA_TEXT to asset.ctaText.ifEmpty { "GET" },
                TemplateKey.CTA_IMAGE_URL to (cacheResolver?.resolve(asset.ctaImageUrl) ?: asset.ctaImageUrl),
                TemplateKey.BRAND_COLOR to "#5856D6",
                TemplateKey.BRAND_TEXT_COLOR to TemplateDefaults.brandTextColor(),
            ))
        } else ""

        // Reached only when all three template sources came back empty, for example when there is
        // no asset HTML, no SDK override and no bundled file.
        if (html.isEmpty()) {
            listener?.onError(this, IllegalStateException("endcard template empty (no asset html + no bundled default)"))
            return
        }

        val wv = WebViewFactory.create(context)
        if (wv == null) {
            listener?.onError(this, IllegalStateException("endcard webview unavailable (WebView provider missing)"))
            return
        }
        webView = wv
        wv.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            userAgentString = "$userAgentString AdSDK"
        }
        wv.webViewClient = EndCardWebViewClient(this)
        wv.webChromeClient = WebChromeClient()

        // Events other than "click" are ignored. A click is posted to the main looper so the
        // listener sees it on the main thread.
        val bridge = BridgeHandler { event, _ ->
            if (event == "click" && started) {
                mainHandler.post { listener?.onClick(this) }
            }
        }
        wv.addJavascriptInterface(BridgeInterface(bridge), "scBridge")

        view.addView(wv)

        // The inline HTML is loaded under a fixed https base URL.
        wv.loadDataWithBaseURL(
            "https://cdn.adnetwork.example/", html, "text/html", "UTF-8", null,
        )
    }

    /**
     * Removes the WebView from its parent before destroying it. The container view and the started
     * flag are left as they are.
     */
    override fun stop() {
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        webView = null
    }

    override fun pause() = Unit
    override fun setVisible(visible: Boolean) = Unit
    override fun release() = Unit
}
