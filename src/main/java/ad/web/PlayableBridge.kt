/*
 * Receives calls from a playable's JavaScript and replays each one on the playable's handler,
 * where it checks the playable's active, started and closed flags and its owning activity before
 * acting. ready and interaction record one-time load and start analytics on the activity, and
 * interaction also cancels the activity's playable timeout. open works only after an interaction:
 * it reports completion, opens the URL and fires the click trackers. close marks the playable
 * closed, cancels its own timeout and notifies the listener, while playVideo and error forward to
 * the listener or to analytics.
 */
package ad.web

import android.webkit.JavascriptInterface
import io.pririto.dsp.ad.SCAdActivity

/**
 * JS → native bridge for playables loaded directly in the WebView.
 * All JS→native methods are annotated with [JavascriptInterface].
 * All JS→native calls are dispatched to the main thread via the playable's handler.
 */
internal class PlayableBridge(private val playable: PlayableView) {

    @JavascriptInterface
    fun ready() {
        playable.handler.post {
            if (!playable.active) return@post

            // Fire 'playable_load' analytics event once.
            val activity = playable.listener?.activity ?: return@post
            // The event fires only while this playable is the activity's current renderer. The
            // activity's playableLoadSent flag keeps a later ready() from sending it again.
            if (activity.currentRenderer == playable && !activity.playableLoadSent) {
                activity.playableLoadSent = true
                AnalyticsTracker.instance.trackAdEvent("playable_load", activity.adId, "")
            }
        }
    }

    @JavascriptInterface
    fun interaction() {
        playable.handler.post {
            // The started flag makes only the first interaction count; every later call returns
            // here.
            if (!playable.active || playable.started) return@post
            playable.started = true
            val activity = playable.listener?.activity ?: return@post
            if (activity.currentRenderer == playable) {
                activity.playableInteracted = true

                // Fire 'playable_start' analytics event once per activation.
                if (!activity.playableStartSent) {
                    activity.playableStartSent = true
                    AnalyticsTracker.instance.trackAdEvent("playable_start", activity.adId, "")
                }

                // Cancel the playable timeout.
                activity.playableTimeout?.let { activity.mainHandler.removeCallbacks(it) }
                activity.playableTimeout = null
            }
        }
    }

    @JavascriptInterface
    fun reward() {
        playable.handler.post {
            // Reward signals need no native handling.
        }
    }

    @JavascriptInterface
    fun close() {
        playable.handler.post {
            // The closed flag makes close idempotent, so a second call neither cancels the timeout
            // again nor notifies again.
            if (!playable.active || playable.closed) return@post
            playable.closed = true
            playable.timeout?.let { playable.handler.removeCallbacks(it) }
            playable.timeout = null
            playable.listener?.onClosed(playable)
        }
    }

    @JavascriptInterface
    fun open(url: String?) {
        if (url == null) return
        playable.handler.post {
            // A link opens only after an interaction has set started, so open() calls made before
            // the user interacts are dropped.
            if (!playable.active || !playable.started) return@post
            playable.listener?.let { l ->
                val activity = l.activity
                if (activity.currentRenderer == playable) {
                    val t = AnalyticsTracker.instance

                    if (!activity.playableCompleteSent) {
                        activity.playableCompleteSent = true
                        t.trackAdEvent("playable_complete", activity.adId, "")
                    }

                    UrlOpener.open(activity, url)
                    SCAdActivity.handleClick(activity)

                    val session = activity.session
                    if (session != null) {
                        val index = session.index
                        // A negative index means no ad is active, so both the per-ad and the
                        // response-level click trackers are skipped.
                        if (index >= 0) {
                            val activeAd = session.response.ads[index]
                            if (activeAd.clickTrackers.isNotEmpty()) t.track(activeAd.clickTrackers)
                            if (session.response.clickTrackers.isNotEmpty()) t.track(session.response.clickTrackers)
                        }
                    }

                    activity.adController?.onClickThrough()
                }
            }
        }
    }

    @JavascriptInterface
    fun playVideo(url: String?) {
        if (url == null) return
        playable.handler.post {
            if (!playable.active) return@post
            playable.listener?.onPlayVideo(playable, url)
        }
    }

    @JavascriptInterface
    fun error(message: String?, source: String?) {
        playable.handler.post {
            // Nothing is sent without a listener, and the runtime error is counted only while this
            // playable is the activity's current renderer.
            val listener = playable.listener ?: return@post

            // Fire 'playable_runtime_error' analytics event.
            val activity = listener.activity
            if (activity.currentRenderer == playable) {
                AnalyticsTracker.instance.trackAdEvent("playable_runtime_error", activity.adId, "")
            }
        }
    }
}
