/*
 * Tests SCUnityAdBridge the way the game calls it. Every outcome reaches the test as a JSON event
 * through the callback, and the events are kept in the order they arrive. Before each test a game
 * activity is set as UnityPlayer.currentActivity and the bridge is initialized, waiting for
 * OnSdkInitialized, so each event list starts with that event. Teardown finishes any ad screen and
 * stops the server. The tests cover initialization failures, interstitial and rewarded flows, show
 * failures, banners, the show watchdog and ILRD reporting.
 */
package io.pririto.dsp.unity

import adserver.AdServerStub
import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import com.unity3d.player.UnityPlayer
import core.AdActivityHolder
import io.pririto.dsp.ad.SCBannerAdView
import io.pririto.dsp.app
import io.pririto.dsp.bringUpAdActivity
import io.pririto.dsp.waitFor
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SCUnityAdBridgeTest {
    private val server = AdServerStub()
    private val events = mutableListOf<JSONObject>()
    private lateinit var game: Activity

    @Before
    fun startGame() {
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = game
        SCUnityAdBridge.setCallback(object : SCUnityAdBridge.Callback {
            override fun onEvent(json: String) { synchronized(events) { events += JSONObject(json) } }
        })
        SCUnityAdBridge.initialize("key", server.url)
        awaitEvent("OnSdkInitialized")
    }

    @After
    fun close() {
        AdActivityHolder.activityRef?.get()?.finish()
        server.close()
    }

    /**
     * Returns the first event with that name, waiting up to five seconds through waitFor; when a
     * name repeats, the earliest one is returned.
     */
    private fun awaitEvent(name: String): JSONObject {
        var found: JSONObject? = null
        waitFor { synchronized(events) { events.firstOrNull { it.getString("event") == name } }.also { found = it } != null }
        return found!!
    }

    private fun names() = synchronized(events) { events.map { it.getString("event") } }

    @Test
    fun initializeFailsWithoutAnActivityOrWithARefusedKey() {
        // With no current activity, initialization fails with "no_activity".
        UnityPlayer.currentActivity = null
        SCUnityAdBridge.initialize("key", server.url)
        assertEquals("no_activity", awaitEvent("OnSdkInitializeFailed").getString("error"))
        // Clearing the list lets awaitEvent find the second failure instead of the first one.
        events.clear()
        UnityPlayer.currentActivity = game
        // The stub refuses the empty key with 403 and the body "sdk key refused", and that text
        // reaches the game as the error.
        SCUnityAdBridge.initialize("", server.url)
        assertTrue(awaitEvent("OnSdkInitializeFailed").getString("error").contains("sdk key refused"))
        // A failed initialization does not block a later one with a valid key.
        SCUnityAdBridge.initialize("key", server.url)
        awaitEvent("OnSdkInitialized")
    }

    @Test
    fun interstitialLoadsWithThePrivacySettingsShowsClicksAndHides() {
        // The privacy values are set before loading, and the bid body must carry all five under
        // "regs" in exactly this order.
        SCUnityAdBridge.setIsDoNotSell(true)
        SCUnityAdBridge.setIsAgeRestrictedUser(true)
        SCUnityAdBridge.setHasUserConsent(true)
        SCUnityAdBridge.setUSPrivacyString("1YNN")
        SCUnityAdBridge.setTCFConsentString("tcf")
        SCUnityAdBridge.loadInterstitial("i1", "interstitial-main")
        awaitEvent("OnInterstitialLoaded")
        assertTrue(server.awaitRequest("/v1/bid").contains(
            "\"regs\":{\"do_not_sell\":true,\"age_restricted_user\":true,\"has_user_consent\":true,\"us_privacy_string\":\"1YNN\",\"tcf_consent_string\":\"tcf\"}"))
        assertTrue(SCUnityAdBridge.isInterstitialReady("i1"))

        SCUnityAdBridge.showInterstitial("i1", "menu")
        val activity = bringUpAdActivity()
        // onClick is called directly, as the renderer would call it on a tap.
        activity.onClick(activity.currentRenderer!!)
        activity.finish()
        // Revenue paid comes right after displayed, before the click.
        assertEquals(listOf("OnSdkInitialized", "OnInterstitialLoaded", "OnInterstitialDisplayed", "OnInterstitialRevenuePaid",
            "OnInterstitialClicked", "OnInterstitialHidden"), names())
        // A shown interstitial is used up, so the instance is no longer ready.
        assertFalse(SCUnityAdBridge.isInterstitialReady("i1"))
    }

    @Test
    fun rewardedShownWhileLoadingRewardsThenHides() {
        SCUnityAdBridge.loadRewarded("r1", "rewarded-main")
        // show is called without waiting for OnRewardedLoaded, yet the expected events below
        // include a display, a reward and a hide.
        SCUnityAdBridge.showRewarded("r1", "shop")
        // The close button, past the end card, finishes the screen.
        val screen = bringUpAdActivity().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (screen.getChildAt(1) as Button).apply { assertEquals("Close", text) }.performClick()
        // Finishing the screen clears AdActivityHolder's reference.
        assertEquals(null, AdActivityHolder.activityRef)
        // The reward is reported before the hide.
        assertEquals(listOf("OnSdkInitialized", "OnRewardedLoaded", "OnRewardedDisplayed", "OnRewardedRevenuePaid",
            "OnRewardedReceivedReward", "OnRewardedHidden"), names())
    }

    @Test
    fun showFailsWhenNothingIsLoadedOrTheLoadHadNoBid() {
        SCUnityAdBridge.showInterstitial("none", "menu")
        // 3000 is the errorCode for showing an instance that was never loaded.
        assertEquals(3000, awaitEvent("OnInterstitialShowFailed").getInt("errorCode"))
        // The stub answers 204 for a unit that is not in its inventory.
        SCUnityAdBridge.loadRewarded("r2", "unknown-unit")
        SCUnityAdBridge.showRewarded("r2", "shop")
        awaitEvent("OnRewardedShowFailed")
        // Both the load failure and the show failure that follows it carry 2000 with "no_bid".
        assertEquals(listOf(2000 to "no_bid", 2000 to "no_bid"), events.filter { it.getString("event").startsWith("OnRewarded") }
            .map { it.getInt("errorCode") to it.getString("error") })

        SCUnityAdBridge.loadInterstitial("i2", "interstitial-main")
        awaitEvent("OnInterstitialLoaded")
        // Destroying the instance drops the loaded ad, so it is no longer ready.
        SCUnityAdBridge.destroyInterstitial("i2")
        assertFalse(SCUnityAdBridge.isInterstitialReady("i2"))
    }

    @Test
    fun bannersLoadAtTheirSizeAndPositionHideShowClickAndDestroy() {
        // Position 0 puts a banner at the top and 1 at the bottom; the sizes checked below are
        // 320x50 for this one and 300x250 for the next.
        SCUnityAdBridge.createBanner("top", "banner-main", false, 0, "home")
        SCUnityAdBridge.createBanner("bottom", "mrec-main", true, 1, "")
        SCUnityAdBridge.createBanner("empty", "unknown-unit", false, 1, "")
        SCUnityAdBridge.createBanner("gone", "banner-main", false, 0, "")
        // The banner is destroyed before its load finishes, so no event may carry the instance
        // "gone".
        SCUnityAdBridge.destroyBanner("gone")
        waitFor { names().count { it == "OnBannerLoaded" } == 2 && "OnBannerLoadFailed" in names() }
        assertEquals(2000, awaitEvent("OnBannerLoadFailed").getInt("errorCode"))
        // The revenue event carries expectedRevenueMicroUsd, which is 900 for the top banner.
        assertEquals(900L, events.first { it.getString("event") == "OnBannerRevenuePaid" && it.getString("instanceId") == "top" }
            .getLong("expectedRevenueMicroUsd"))
        assertTrue(events.none { it.optString("instanceId") == "gone" })
        // The placement given to createBanner reaches the server in a query string.
        server.awaitRequest("placement=home")

        val decor = game.window.decorView as ViewGroup
        // Three banner views stay on the decor view; destructuring takes the first two in the
        // order they were added.
        val (top, bottom) = (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<SCBannerAdView>()
            .also { assertEquals(3, it.size) }
        // The sizes are in dp and scale with density; at density 2.0, 320x50 would become 640x100
        // pixels.
        val d = app.resources.displayMetrics.density
        assertEquals(listOf(320 to 50, 300 to 250).map { (w, h) -> (w * d).toInt() to (h * d).toInt() },
            listOf(top, bottom).map { it.getChildAt(0).layoutParams.let { lp -> lp.width to lp.height } })
        // Both banners are also centred horizontally.
        assertEquals(listOf(Gravity.TOP, Gravity.BOTTOM).map { it or Gravity.CENTER_HORIZONTAL },
            listOf(top, bottom).map { (it.layoutParams as FrameLayout.LayoutParams).gravity })
        val page = top.getChildAt(0) as WebView
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("store.example/banner"))

        SCUnityAdBridge.hideBanner("top")
        assertEquals(View.GONE, top.visibility)
        SCUnityAdBridge.showBanner("top")
        assertEquals(View.VISIBLE, top.visibility)
        @Suppress("DEPRECATION")
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "https://store.example/banner")
        assertEquals("https://store.example/banner", shadowOf(app).nextStartedActivity.dataString)
        awaitEvent("OnBannerClicked")
        SCUnityAdBridge.destroyBanner("top")
        // Destroying the banner removes its view from the window.
        assertEquals(null, top.parent)
    }

    @Test
    fun watchdogTracksClearsTheInstanceAndClosesTheAdScreen() {
        SCUnityAdBridge.loadInterstitial("i3", "interstitial-main")
        val adId = awaitEvent("OnInterstitialLoaded").getString("adId")
        SCUnityAdBridge.showInterstitial("i3", "menu")
        val activity = bringUpAdActivity()
        // The call plays the Unity side's watchdog firing after 5000 ms; it must close the ad
        // screen, report the timeout and clear the instance.
        SCUnityAdBridge.onShowWatchdogTimeout("i3", "interstitial-main", "interstitial", "show", 5000)
        waitFor { activity.isFinishing }
        // The tracking query lists ad_id, ad_unit_id, format, phase and elapsed_ms in that order.
        assertTrue(server.awaitRequest("/tracking/watchdog_timeout").contains("ad_id=$adId&ad_unit_id=interstitial-main&format=interstitial&phase=show&elapsed_ms=5000"))
        SCUnityAdBridge.showInterstitial("i3", "menu")
        // Because the watchdog cleared the instance, showing it again gives 3000.
        assertEquals(3000, awaitEvent("OnInterstitialShowFailed").getInt("errorCode"))
    }

    @Test
    fun ilrdReachesTheServerAndRejectsANaNRevenue() {
        SCUnityAdBridge.trackILRD(0.25, "u1", "INTER", "net", "KR", "mu", "mc", "md", "mp", "exact")
        assertTrue(server.awaitRequest("/v1/tr/ilrd").contains("\"revenue\":0.25"))
        // org.json rejects NaN as a number, so JSONException comes out of trackILRD.
        assertThrows(JSONException::class.java) {
            SCUnityAdBridge.trackILRD(Double.NaN, "u1", "INTER", "net", "KR", "mu", "mc", "md", "mp", "exact")
        }
    }
}
