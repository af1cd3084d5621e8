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

    private fun initialized() = SCDspSDK().also { runBlocking { it.initialize(app, SCInitParams("key", server.url)) } }

    private fun SCAdResult.error() = (this as SCAdResult.Error).error

    @Test
    fun loadedBidCarriesEveryFieldWithItsImagesCached() = runBlocking {
        val sdk = initialized()
        val bid = ((sdk.requestInterstitial("interstitial-main") as SCAdResult.Loaded).ad as SCInterstitialAd).bidResponse
        assertEquals(
            listOf("cr-101", 12000L, 15000L, "exact", "stub-dsp", "KR", listOf("${server.url}/click/bid")),
            listOf(bid.creativeId, bid.revenueMicroUsd, bid.expectedRevenueMicroUsd, bid.revenuePrecision,
                bid.dspName, bid.countryCode, bid.clickTrackers),
        )
        assertTrue(bid.adId.isNotEmpty() && bid.expiresAt > System.currentTimeMillis())
        val ad = bid.ads.single()
        assertEquals(
            listOf("Stub Game", "Install", "https://store.example/app", listOf("${server.url}/click/ad")),
            listOf(ad.endCardTitle, ad.ctaText, ad.clickUrl, ad.clickTrackers),
        )
        assertTrue(ad.html.contains("scBridge.interaction()"))
        assertNotNull(CreativeCacheResolver(sdk.creativeCache!!).resolve(ad.endCardImageUrl))
    }

    @Test
    fun requestsReportWhyNoAdCame() = runBlocking {
        assertSame(SCError.NotInitialized, SCDspSDK().requestRewarded("rewarded-main").error())

        val refused = SCDspSDK()
        runCatching { refused.initialize(app, SCInitParams("", server.url)) }
        val initFailed = refused.requestRewarded("rewarded-main").error() as SCError.SdkInitFailed
        assertTrue(initFailed.detail.contains("sdk key refused"))

        val sdk = initialized()
        assertSame(SCError.CreativeLoadFailed, sdk.requestInterstitial("missing-image").error())
        server.close()
        assertTrue(sdk.requestInterstitial("interstitial-main").error() is SCError.NetworkError)
    }

    @Test
    fun trackingWaitsForABaseUrl() {
        val tracker = AnalyticsTracker.shared
        val sent = mutableListOf<String>()
        val real = tracker.sender
        tracker.sender = object : AnalyticsTracker.Sender() {
            override fun send(url: String, retry: Boolean) { sent += url }
        }
        try {
            tracker.baseUrl = ""
            tracker.trackAdEvent("impression", "ad-1", "")
            tracker.track(listOf("${server.url}/click/bid"))
            assertTrue(sent.isEmpty())
            tracker.baseUrl = server.url
            tracker.track("playable_load", "ad-1", "&x=1")
            assertTrue(sent.single().matches(Regex("${server.url}/v1/tr/tracking/playable_load\\?ts=\\d+&fg_ms=-1&ad_id=ad-1&x=1&.*")))
        } finally {
            tracker.sender = real
        }
    }
}
