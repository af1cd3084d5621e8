/*
 * Plays through every ad of a bid on one screen. A close button and the renderer callbacks step
 * from playable to end card to the next ad. finish runs the cleanup and tells the controller
 * whether an end card was reached. Only one renderer is live at a time: show stops the old one
 * before it starts the new one, and callbacks from any other renderer are ignored.
 */
package io.pririto.dsp.ad

import ad.web.AdAsset
import ad.web.AdEventListener
import ad.web.AdRenderer
import ad.web.AnalyticsTracker
import ad.web.EndCardRenderer
import ad.web.PlayableView
import ad.web.UrlOpener
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import core.AdActivityHolder
import core.BidResponse
import java.lang.ref.WeakReference
import java.net.URLEncoder

/**
 * The full-screen ad screen. It shows each ad of the bid in turn: its playable when it has one,
 * then its end card. The close button moves on to the next ad, or finishes after the last.
 */
internal class SCAdActivity : Activity(), AdEventListener {

    /** The bid being shown; [index] is the ad on screen, negative before the first. */
    internal class Session(val response: BidResponse) {
        var index = -1
    }

    override val activity: SCAdActivity get() = this
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal var adController: AdController? = null
    internal var session: Session? = null
    internal var adId = ""
    internal var currentRenderer: AdRenderer? = null
    internal var playableLoadSent = false
    internal var playableInteracted = false
    internal var playableStartSent = false
    internal var playableCompleteSent = false
    /** Moves on to the end card when the playable sees no interaction in time. */
    internal var playableTimeout: Runnable? = null
    private var endCardShown = false
    private lateinit var content: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a pending ad, as when the activity starts again after pendingAd was taken, there
        // is nothing to show.
        val ad = pendingAd ?: return finish()
        // Cleared at once, so a later activity start cannot pick up the same ad.
        pendingAd = null
        AdActivityHolder.activityRef = WeakReference(this)
        adController = ad
        adId = ad.bidResponse.adId
        session = Session(ad.bidResponse)

        content = FrameLayout(this)
        val close = Button(this).apply {
            text = "Close"
            setOnClickListener { next() }
        }
        setContentView(FrameLayout(this).apply {
            addView(content)
            addView(close, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END,
            ))
        })

        // Displayed, revenue and impression are each reported once per show, before the first ad
        // renders.
        ad.listener?.onAdDisplayed()
        ad.revenueListener?.invoke(SCAdInfo(ad.bidResponse))
        val placement = URLEncoder.encode(intent.getStringExtra(EXTRA_PLACEMENT) ?: "", "UTF-8")
        AnalyticsTracker.instance.trackAdEvent("impression", adId, "&placement=$placement")
        next()
    }

    /** Shows the next ad of the bid, or finishes after the last. */
    private fun next() {
        val s = session ?: return
        // With two ads, index moves from -1 to 0 to 1, and a third call finishes.
        if (s.index + 1 >= s.response.ads.size) return finish()
        s.index++
        val asset = s.response.ads[s.index]
        if (asset.html.isEmpty()) return showEndCard(asset)
        show(PlayableView(this, asset))
        // Fifteen seconds after the playable starts, its end card replaces it. showEndCard cancels
        // this timer if the playable closes first.
        playableTimeout = Runnable { showEndCard(asset) }.also { mainHandler.postDelayed(it, PLAYABLE_TIMEOUT_MS) }
    }

    private fun showEndCard(asset: AdAsset) {
        playableTimeout?.let { mainHandler.removeCallbacks(it) }
        playableTimeout = null
        // This flag decides the reward in SCRewardedAd.onClosed.
        endCardShown = true
        show(EndCardRenderer(this, asset))
    }

    private fun show(renderer: AdRenderer) {
        // The outgoing renderer is stopped and released before its view is removed, so its WebView
        // and timers do not outlive it.
        currentRenderer?.let { it.stop(); it.release() }
        content.removeAllViews()
        currentRenderer = renderer
        renderer.setListener(this)
        content.addView(renderer.view)
        renderer.start()
    }

    override fun onClick(r: AdRenderer) {
        val s = session ?: return
        // A late callback from a replaced renderer is dropped.
        if (r != currentRenderer) return
        val asset = s.response.ads[s.index]
        UrlOpener.open(this, asset.clickUrl)
        handleClick(this)
        // The ad's click trackers and the bid's click trackers are both sent, each URL on the
        // tracker thread.
        AnalyticsTracker.instance.track(asset.clickTrackers)
        AnalyticsTracker.instance.track(s.response.clickTrackers)
        adController?.onClickThrough()
    }

    /** A playable that closes moves on to its end card; an end card, to the next ad. */
    override fun onClosed(r: AdRenderer) {
        val s = session ?: return
        if (r != currentRenderer) return
        if (r is PlayableView) showEndCard(s.response.ads[s.index]) else next()
    }

    /** A screen that cannot be shown is passed over like a closed one. */
    override fun onError(r: AdRenderer, e: Throwable) = onClosed(r)

    override fun onPlayVideo(r: AdRenderer, url: String) = UrlOpener.open(this, url)

    /** Closing reports hidden, and a rewarded ad its reward first. */
    override fun finish() {
        // isFinishing guards the cleanup, so a second finish call does not stop renderers or
        // report onClosed twice.
        if (!isFinishing) {
            playableTimeout?.let { mainHandler.removeCallbacks(it) }
            playableTimeout = null
            currentRenderer?.let { it.stop(); it.release() }
            currentRenderer = null
            // Cleared only while it still points here, so a newer ad activity's entry is kept.
            if (AdActivityHolder.activityRef?.get() == this) AdActivityHolder.activityRef = null
            adController?.onClosed(endCardShown)
        }
        super.finish()
    }

    companion object {
        internal const val EXTRA_PLACEMENT = "placement"
        const val PLAYABLE_TIMEOUT_MS = 15_000L

        /** The ad that [AdController.show] hands to the activity it starts. */
        @Volatile
        internal var pendingAd: AdController? = null

        fun handleClick(activity: SCAdActivity) {
            AnalyticsTracker.instance.trackAdEvent("click", activity.adId, "")
        }
    }
}
