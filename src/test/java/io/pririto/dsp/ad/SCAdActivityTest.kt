/*
 * Tests the full-screen ad screen: a playable driven through its JavaScript bridge until the end
 * card and its clicks, the order of sources for the end-card template, and the cases where show is
 * refused. Before each test the shared SCDspSDK.instance is initialized against a fresh stub
 * server. After each test, any ad activity still held is finished, the WebView factory is restored
 * and the server stops. load() requests an ad and wires the recorder, which logs listener
 * callbacks and revenue as strings in the order they arrive.
 */
package io.pririto.dsp.ad

import ad.web.AdAsset
import ad.web.AdEventListener
import ad.web.AdRenderer
import ad.web.BridgeInterface
import ad.web.EndCardRenderer
import ad.web.PlayableBridge
import ad.web.PlayableView
import ad.web.WebViewFactory
import adserver.AdServerStub
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.view.ViewGroup
import android.webkit.WebView
import core.AdActivityHolder
import core.BidResponse
import io.pririto.dsp.SCAdResult
import io.pririto.dsp.SCDspSDK
import io.pririto.dsp.SCError
import io.pririto.dsp.SCInitParams
import io.pririto.dsp.app
import io.pririto.dsp.bringUpAdActivity
import io.pririto.dsp.waitFor
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SCAdActivityTest {
    private val server = AdServerStub()
    private val events = mutableListOf<String>()
    /**
     * Each callback becomes a string, so a test can assert the exact order of display, revenue,
     * click and hide.
     */
    private val recorder = object : SCAdListener {
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdDisplayFailed(error: SCError) { events += "failed ${error::class.simpleName}" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdHidden() { events += "hidden" }
    }

    @Before
    fun initialize() = runBlocking { SCDspSDK.instance.initialize(app, SCInitParams("key", server.url)) }

    @After
    fun close() {
        // An ad activity left open would make the next test's show fail with AdAlreadyShowing.
        AdActivityHolder.activityRef?.get()?.finish()
        // One test makes WebView creation throw; resetting the provider keeps later tests
        // rendering normally.
        WebViewFactory.provider = ::WebView
        server.close()
    }

    /**
     * The request defaults to the main interstitial unit; the casts fail when the result is not a
     * loaded AdController.
     */
    private fun load(request: suspend SCDspSDK.() -> SCAdResult = { requestInterstitial("interstitial-main") }) = runBlocking {
        ((SCDspSDK.instance.request() as SCAdResult.Loaded).ad as AdController).apply {
            listener = recorder
            revenueListener = { events += "revenue ${it.revenueMicroUsd}" }
        }
    }

    /**
     * The test takes the renderer's WebView to be the first child of its root view group.
     */
    private fun AdRenderer.webView() = (view as ViewGroup).getChildAt(0) as WebView

    private fun openedUrl() = shadowOf(app).nextStartedActivity?.dataString

    @Test
    fun playableBridgeCallsDriveTheScreenThenTheEndCardClicks() {
        load().show("menu")
        val activity = bringUpAdActivity()
        // 12000 is the bid's revenueMicroUsd, and it is reported right after displayed.
        assertEquals(listOf("displayed", "revenue 12000"), events)
        assertTrue(server.awaitRequest("/tracking/impression").contains("placement=menu"))
        val playable = activity.currentRenderer as PlayableView
        assertTrue(shadowOf(playable.webView()).lastLoadDataWithBaseURL.data.contains("scBridge.interaction()"))
        val bridge = shadowOf(playable.webView()).getJavascriptInterface("scBridge") as PlayableBridge

        bridge.ready()
        bridge.open("https://store.example/early") // ignored before an interaction
        bridge.interaction()
        // playVideo opens the URL as a started activity, which openedUrl reads back.
        bridge.playVideo("https://video.example/v.mp4")
        waitFor { activity.playableTimeout == null }
        server.awaitRequest("/tracking/playable_load")
        server.awaitRequest("/tracking/playable_start")
        assertEquals("https://video.example/v.mp4", openedUrl())

        bridge.open("https://store.example/app")
        // A runtime error from the playable is only tracked; it does not stop the click that came
        // just before it.
        bridge.error("boom", "game.js")
        waitFor { "clicked" in events }
        assertEquals("https://store.example/app", openedUrl())
        // One click fires the SDK's own click tracking as well as the ad's and the bid's click
        // trackers.
        listOf("/tracking/playable_complete", "/tracking/click", "/click/ad", "/click/bid", "/tracking/playable_runtime_error")
            .forEach { server.awaitRequest(it) }

        // Closing the playable switches the screen to the end card instead of finishing the
        // activity.
        bridge.close()
        waitFor { activity.currentRenderer is EndCardRenderer }
        val endCard = activity.currentRenderer!!
        assertTrue(shadowOf(endCard.webView()).lastLoadDataWithBaseURL.data.contains(">Install<"))
        (shadowOf(endCard.webView()).getJavascriptInterface("scBridge") as BridgeInterface).postMessage("click", "")
        waitFor { events.count { it == "clicked" } == 2 }
        assertEquals("https://store.example/app", openedUrl())
    }

    @Test
    fun endCardTemplateComesFromTheAdThenTheSdkThenTheBundledFile() {
        // Loading puts the creative image into the cache, so the page built without a template can
        // point to it with a file: URL.
        load()
        val image = "${server.url}/img/creative.png"
        val errors = mutableListOf<String>()
        fun render(json: String, context: android.content.Context = app) = EndCardRenderer(context, AdAsset(JSONObject(json))).also {
            it.setListener(object : AdEventListener {
                // The renderer is not expected to read the activity here, so reading it throws.
                override val activity: SCAdActivity get() = error("unused")
                override fun onClick(r: AdRenderer) = Unit
                override fun onError(r: AdRenderer, e: Throwable) { errors += e.message!! }
                override fun onClosed(r: AdRenderer) = Unit
                override fun onPlayVideo(r: AdRenderer, url: String) = Unit
            })
            it.start()
        }
        fun page(json: String) = shadowOf(render(json).webView()).lastLoadDataWithBaseURL.data

        // The ad's own endcard_html comes first, with {{ENDCARD_TITLE}} filled from
        // end_card_title.
        assertEquals("<p>Own</p>", page("""{"endcard_html":"<p>{{ENDCARD_TITLE}}</p>","end_card_title":"Own"}"""))
        // With no endcard_html, the page must show the cached image through a file: URL, the title
        // and ">GET<".
        val bundled = page("""{"end_card_image_url":"$image","end_card_title":"Title"}""")
        assertTrue(bundled.contains("src=\"file:") && bundled.contains(">GET<") && bundled.contains(" Title<"))
        server.endcardTemplate = "<b>{{CTA_TEXT}}</b>"
        // initialize() runs again because the SDK only gets the stub's template from /v1/init.
        initialize()
        assertEquals("<b>Go</b>", page("""{"cta_text":"Go"}"""))

        // An empty template from init, together with assets that throw, leaves no template at all,
        // which is reported to onError as "template empty".
        server.endcardTemplate = ""
        initialize()
        render("{}", object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = throw java.io.IOException("no assets")
        })
        // Here WebView creation itself throws, which is reported as "webview unavailable"; each
        // failure adds exactly one error.
        WebViewFactory.provider = { throw IllegalStateException("no WebView provider") }
        render("{}")
        assertEquals(2, errors.size)
        assertTrue(errors[0].contains("template empty") && errors[1].contains("webview unavailable"))
    }

    @Test
    fun showFailsForAnExpiredAdOrWhileAnotherIsOnScreen() {
        // The ad is built straight from a bid whose expires_at is 1 ms after the epoch, so show
        // fails with AdExpired before any screen starts.
        SCInterstitialAd(BidResponse(JSONObject("""{"expires_at":1}"""))).apply { listener = recorder }.show(null)
        load().show(null)
        bringUpAdActivity()
        // While the first ad's activity is still up, a second show fails with AdAlreadyShowing.
        load().show(null)
        assertEquals(listOf("failed AdExpired", "displayed", "revenue 12000", "failed AdAlreadyShowing"), events)
    }
}
