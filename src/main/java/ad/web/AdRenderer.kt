/*
 * Sets the contract between a full-screen ad screen and the activity that hosts it. The activity
 * attaches a listener, adds the renderer's view and calls start, then calls stop and release
 * before it moves on to another screen.
 */
package ad.web

import android.view.View
import io.pririto.dsp.ad.SCAdActivity

/** One screen of a full-screen ad (a playable or an end card), shown in [view]. */
internal interface AdRenderer {
    val view: View
    fun setListener(listener: AdEventListener?)
    fun start()
    fun stop()
    fun pause()
    fun setVisible(visible: Boolean)
    fun release()
}

/** What a renderer reports to the ad activity that shows it. */
internal interface AdEventListener {
    val activity: SCAdActivity
    fun onClick(r: AdRenderer)
    fun onError(r: AdRenderer, e: Throwable)
    fun onClosed(r: AdRenderer)
    fun onPlayVideo(r: AdRenderer, url: String)
}
