// Stand-in for Unity's player, the host that loads this SDK: only the static field
// `currentActivity` that SCUnityAdBridge reads by reflection, which the game's activity fills.
package com.unity3d.player

import android.app.Activity

object UnityPlayer {
    @JvmField
    var currentActivity: Activity? = null
}
