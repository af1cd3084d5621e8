/*
 * Defers showing a full-screen ad for a bridge instance id until the app is in the foreground. If
 * the ad stored under that id has changed in the meantime, it is skipped. PresentInterstitial and
 * PresentRewarded are Runnables that delegate to one built by present, which goes through the
 * bridge's foreground gate.
 */
package io.pririto.dsp.unity

import android.app.ActivityManager
import android.os.Handler
import android.os.Looper
import io.pririto.dsp.ad.AdController
import io.pririto.dsp.ad.SCInterstitialAd
import io.pririto.dsp.ad.SCRewardedAd
import java.util.concurrent.ConcurrentHashMap

/** Instance ids whose load is running, and the placement of a show that waits for it. */
internal class PendingShows {
    /**
     * Concurrent collections, so they can be read and written from more than one thread.
     */
    val loading: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val placements = ConcurrentHashMap<String, String>()
}

/** Holds a presentation until the app can show it. */
internal fun interface ForegroundGate {
    fun whenForeground(action: () -> Unit)
}

internal object ForegroundGates {
    /** Runs the action once the app's process is in the foreground, checking on the main looper. */
    object Default : ForegroundGate {
        private val mainHandler = Handler(Looper.getMainLooper())

        override fun whenForeground(action: () -> Unit) {
            val state = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(state)
            // A lower importance is more prominent, so this passes at IMPORTANCE_FOREGROUND or
            // anything more prominent.
            if (state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                action()
            } else {
                // Otherwise it checks again every 500 ms, with no limit, until the process is in
                // the foreground.
                mainHandler.postDelayed({ whenForeground(action) }, 500)
            }
        }
    }
}

internal class PresentInterstitial(instanceId: String, ad: SCInterstitialAd, placement: String) :
    Runnable by present(SCUnityAdBridge.interstitials, instanceId, ad, placement)

internal class PresentRewarded(instanceId: String, ad: SCRewardedAd, placement: String) :
    Runnable by present(SCUnityAdBridge.rewardeds, instanceId, ad, placement)

/** Shows [ad] in the foreground if it is still the one stored under [instanceId]. */
private fun present(ads: Map<String, AdController>, instanceId: String, ad: AdController, placement: String) = Runnable {
    /**
     * An identity comparison: a new ad stored under the same id in the meantime stops this one
     * from showing.
     */
    SCUnityAdBridge.foregroundGate.whenForeground { if (ads[instanceId] === ad) ad.show(placement) }
}
