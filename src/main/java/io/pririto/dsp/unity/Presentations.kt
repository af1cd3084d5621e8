package io.pririto.dsp.unity

import android.app.ActivityManager
import android.os.Handler
import android.os.Looper
import io.pririto.dsp.ad.SCInterstitialAd
import io.pririto.dsp.ad.SCRewardedAd
import java.util.concurrent.ConcurrentHashMap

/** Instance ids whose load is running, and the placement of a show that waits for it. */
internal class PendingShows {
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
        private const val RECHECK_MS = 500L
        private val mainHandler = Handler(Looper.getMainLooper())

        override fun whenForeground(action: () -> Unit) {
            val state = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(state)
            if (state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                action()
            } else {
                mainHandler.postDelayed({ whenForeground(action) }, RECHECK_MS)
            }
        }
    }
}

/** Shows [ad] in the foreground if it is still the interstitial stored under [instanceId]. */
internal class PresentInterstitial(
    private val instanceId: String,
    private val ad: SCInterstitialAd,
    private val placement: String,
) : Runnable {
    override fun run() = SCUnityAdBridge.foregroundGate.whenForeground {
        if (SCUnityAdBridge.interstitials[instanceId] === ad) ad.show(placement)
    }
}

/** Shows [ad] in the foreground if it is still the rewarded ad stored under [instanceId]. */
internal class PresentRewarded(
    private val instanceId: String,
    private val ad: SCRewardedAd,
    private val placement: String,
) : Runnable {
    override fun run() = SCUnityAdBridge.foregroundGate.whenForeground {
        if (SCUnityAdBridge.rewardeds[instanceId] === ad) ad.show(placement)
    }
}
