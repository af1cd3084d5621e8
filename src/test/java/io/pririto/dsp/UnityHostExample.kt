/*
 * Plays one whole session through SCUnityAdBridge: initialize, then load and show an interstitial,
 * load and show a rewarded ad, then create and destroy a banner. Each step waits until the
 * callback has delivered the matching event, so the order of calls follows the order of the SDK's
 * answers.
 */
package io.pririto.dsp

import adserver.AdServerStub
import android.app.Activity
import com.unity3d.player.UnityPlayer
import io.pririto.dsp.unity.SCUnityAdBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The program's start: plays Unity's part against the ad server stand-in, printing each event. */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    private val events = mutableListOf<String>()

    /**
     * Matching the quoted name matches the whole name value, not a longer name that starts with
     * it.
     */
    private fun awaitEvent(name: String) = waitFor { events.any { "\"$name\"" in it } }

    @Test
    fun run() = AdServerStub().use { server ->
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SCUnityAdBridge.setCallback(object : SCUnityAdBridge.Callback {
            override fun onEvent(json: String) {
                println(json)
                // The callback can run on SDK threads, so appends are synchronized.
                synchronized(events) { events += json }
            }
        })
        SCUnityAdBridge.initialize("demo-key", server.url)
        awaitEvent("OnSdkInitialized")

        SCUnityAdBridge.loadInterstitial("inter", "interstitial-main")
        awaitEvent("OnInterstitialLoaded")
        SCUnityAdBridge.showInterstitial("inter", "level_end")
        // Finishing the screen plays the player closing the ad, so the rewarded ad that follows is
        // not refused for another ad on screen.
        bringUpAdActivity().finish()

        SCUnityAdBridge.loadRewarded("reward", "rewarded-main")
        awaitEvent("OnRewardedLoaded")
        SCUnityAdBridge.showRewarded("reward", "shop")
        bringUpAdActivity().finish()

        // Position 1 places the banner at the bottom, as SCUnityAdBridgeTest checks; "home" is the
        // placement.
        SCUnityAdBridge.createBanner("banner", "banner-main", false, 1, "home")
        awaitEvent("OnBannerLoaded")
        SCUnityAdBridge.destroyBanner("banner")
    }
}
