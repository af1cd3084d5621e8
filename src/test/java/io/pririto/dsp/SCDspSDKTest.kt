/*
 * Tests SCDspSDK against a local AdServerStub, which each test instance creates and @After stops.
 * One test checks the fields a loaded interstitial bid carries and that its end-card image is
 * cached. One checks the error each kind of failed request reports. One checks that the tracker
 * sends nothing when its base URL is empty. The helper initialized() builds a new SDK and blocks
 * until initialize has finished against this test's server.
 */
package io.pririto.dsp

import ad.web.AnalyticsTracker
import ad.web.CreativeCacheResolver
import adserver.AdServerStub
import io.pririto.dsp.ad.SCInterstitialAd
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SCDspSDKTest {
    private val server = AdServerStub()

    @After
    fun close() = server.close()

    /**
     * Each call gives a fresh SDK rather than SCDspSDK.instance, so the tests here share no SDK
     * state with each other.
     */
    private fun initialized() = SCDspSDK().also { runBlocking { it.initialize(app, SCInitParams("key", server.url)) } }

    /**
     * The cast fails with ClassCastException when the request did not end in an error, which fails
     * the test.
     */
    private fun SCAdResult.error() = (this as SCAdResult.Error).error

    @Test
    fun loadedBidCarriesEveryFieldWithItsImagesCached() = runBlocking {
        val sdk = initialized()
        val bid = ((sdk.requestInterstitial("interstitial-main") as SCAdResult.Loaded).ad as SCInterstitialAd).bidResponse
        // Joining the fields into one string lets a single assertion show every mismatch at once;
        // the values come from the stub's inventory.
        assertEquals("cr-101 12000 15000 exact stub-dsp KR [${server.url}/click/bid]", with(bid) {
            "$creativeId $revenueMicroUsd $expectedRevenueMicroUsd $revenuePrecision $dspName $countryCode $clickTrackers"
        })
        assertTrue(bid.adId.isNotEmpty() && bid.expiresAt > System.currentTimeMillis())
        val ad = bid.ads.single()
        assertEquals("Stub Game Install https://store.example/app [${server.url}/click/ad]",
            with(ad) { "$endCardTitle $ctaText $clickUrl $clickTrackers" })
        assertTrue(ad.html.contains("scBridge.interaction()"))
        // The image has to resolve from the creative cache as soon as Loaded is returned, so
        // loading must cache images before it answers.
        assertNotNull(CreativeCacheResolver(sdk.creativeCache!!).resolve(ad.endCardImageUrl))
    }

    @Test
    fun requestsReportWhyNoAdCame() = runBlocking {
        assertSame(SCError.NotInitialized, SCDspSDK().requestRewarded("rewarded-main").error())

        val refused = SCDspSDK()
        // The stub answers 403 "sdk key refused" to the empty key, and runCatching swallows what
        // initialize throws; the later request must still report that detail.
        runCatching { refused.initialize(app, SCInitParams("", server.url)) }
        val initFailed = refused.requestRewarded("rewarded-main").error() as SCError.SdkInitFailed
        assertTrue(initFailed.detail.contains("sdk key refused"))

        val sdk = initialized()
        assertSame(SCError.CreativeLoadFailed, sdk.requestInterstitial("missing-image").error())
        // With the server stopped, the next request fails to connect and must come back as
        // NetworkError; @After then stops the server again.
        server.close()
        assertTrue(sdk.requestInterstitial("interstitial-main").error() is SCError.NetworkError)
    }

    @Test
    fun nothingIsTrackedWithoutABaseUrl() {
        val tracker = AnalyticsTracker.instance
        val sent = mutableListOf<String>()
        val real = tracker.sender
        // The fake sender records URLs instead of sending them, and the real one is put back
        // before the assertion runs.
        tracker.sender = object : AnalyticsTracker.Sender() {
            override fun send(url: String, retry: Boolean) { sent += url }
        }
        // An empty base URL must block both the named event and the absolute click-tracker URL.
        tracker.baseUrl = ""
        tracker.trackAdEvent("impression", "ad-1", "")
        tracker.track(listOf("${server.url}/click/bid"))
        tracker.sender = real
        assertEquals(emptyList<String>(), sent)
    }
}
