/*
 * Lets Unity drive ads through static calls keyed by caller-chosen instance ID strings, and
 * reports every outcome back as a JSON string to the one registered Callback. Interstitial and
 * rewarded loads run as SCDspSDK requests in a main-thread coroutine, and loaded ads are kept in
 * concurrent maps. A show that arrives while its load is still running is held in that format's
 * PendingShows. The load then either presents it (onXReady) or turns it into a show failure
 * (onXLoadFailed). Banners are built on the UI thread of the Unity activity found by reflection
 * and attached to its decor view. Events emitted before setCallback is called are dropped.
 */
package io.pririto.dsp.unity

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import core.AdActivityHolder
import core.AdPresenter
import ad.web.AnalyticsTracker
import core.BidResponse
import io.pririto.dsp.SCAdResult
import io.pririto.dsp.SCDspSDK
import io.pririto.dsp.SCError
import io.pririto.dsp.SCInitParams
import io.pririto.dsp.SCPrivacySettings
import io.pririto.dsp.ad.SCAdInfo
import io.pririto.dsp.ad.SCAdListener
import io.pririto.dsp.ad.SCBannerAdView
import io.pririto.dsp.ad.SCInterstitialAd
import io.pririto.dsp.ad.SCRewardedAd
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Unity 브릿지. 인스턴스 ID로 광고 객체를 관리하고, 이벤트를 JSON으로 [Callback]에 전달한다.
 */
object SCUnityAdBridge {

    /**
     * Unity's receiver for all bridge output; each call carries one complete JSON object whose
     * "event" field names what happened.
     */
    interface Callback {
        /** 이벤트 JSON을 받는다. */
        fun onEvent(json: String)
    }

    /**
     * Volatile so a callback set from Unity's thread is seen by main-thread coroutines and SDK
     * listeners that emit events.
     */
    @Volatile
    private var callback: Callback? = null

    @JvmStatic
    fun setCallback(cb: Callback) {
        // Replaces any earlier callback; only one receiver exists at a time.
        callback = cb
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later loads, and
     * Dispatchers.Main means load results, listener setup and map writes happen on the main
     * thread; nothing in this object cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ── Instance maps ──

    internal val interstitials = ConcurrentHashMap<String, SCInterstitialAd>()
    /**
     * An entry exists only after a successful load and is removed by destroyRewarded or
     * onShowWatchdogTimeout; the interstitial map above follows the same rule.
     */
    internal val rewardeds = ConcurrentHashMap<String, SCRewardedAd>()
    /**
     * Read and written only inside runOnUiThread blocks, through the banner helpers below.
     */
    private val banners = ConcurrentHashMap<String, SCBannerAdView>()

    // Per-format pending-show coordination between load and show.
    internal val interstitialShows = PendingShows()
    /**
     * Kept per format so the rewarded and interstitial flows track their own in-flight loads and
     * queued placements.
     */
    internal val rewardedShows = PendingShows()

    internal var foregroundGate: ForegroundGate = ForegroundGates.Default

    // ── Helpers ──

    private fun currentActivity(): Activity? {
        // Reads UnityPlayer's static currentActivity field by reflection; runCatching turns a
        // missing class or field, or a non-Activity value, into null, which callers treat as "no
        // activity".
        return runCatching {
            val unityClass = Class.forName("com.unity3d.player.UnityPlayer")
            val field = unityClass.getDeclaredField("currentActivity")
            field.isAccessible = true
            field.get(null) as? Activity
        }.getOrNull()
    }

    /**
     * Empty strings and a zero errorCode are left out of the JSON, but both revenue fields are
     * always written. For example, emitEvent("OnBannerClicked", "b1") yields
     * {"event":"OnBannerClicked","instanceId":"b1","revenueMicroUsd":0,"expectedRevenueMicroUsd":0}.
     */
    private fun emitEvent(
        event: String,
        instanceId: String = "",
        adId: String = "",
        revenueMicroUsd: Long = 0,
        expectedRevenueMicroUsd: Long = 0,
        creativeId: String = "",
        revenuePrecision: String = "",
        dspName: String = "",
        countryCode: String = "",
        errorCode: Int = 0,
        error: String = "",
    ) {
        val json = JSONObject().apply {
            put("event", event)
            if (instanceId.isNotEmpty()) put("instanceId", instanceId)
            if (adId.isNotEmpty()) put("adId", adId)
            put("revenueMicroUsd", revenueMicroUsd)
            put("expectedRevenueMicroUsd", expectedRevenueMicroUsd)
            if (creativeId.isNotEmpty()) put("creativeId", creativeId)
            if (revenuePrecision.isNotEmpty()) put("revenuePrecision", revenuePrecision)
            if (dspName.isNotEmpty()) put("dspName", dspName)
            if (countryCode.isNotEmpty()) put("countryCode", countryCode)
            if (errorCode != 0) put("errorCode", errorCode)
            if (error.isNotEmpty()) put("error", error)
        }
        val payload = json.toString()

        // An exception thrown by Unity's callback is swallowed here, so it cannot escape into an
        // SDK listener or a load coroutine; a null callback drops the event.
        runCatching { callback?.onEvent(payload) }
    }

    /**
     * Used for both the Loaded and the RevenuePaid events of full-screen ads. The bid has no
     * expected-revenue value here, so that field stays 0.
     */
    private fun emitAdRevenuePaid(event: String, instanceId: String, bid: BidResponse) {
        emitEvent(
            event = event,
            instanceId = instanceId,
            adId = bid.adId,
            revenueMicroUsd = bid.revenueMicroUsd,
            creativeId = bid.creativeId,
            revenuePrecision = bid.revenuePrecision,
            dspName = bid.dspName,
            countryCode = bid.countryCode,
        )
    }

    /**
     * SCAdInfo's nullable strings become "", which emitEvent then leaves out of the JSON.
     */
    private fun emitBannerRevenuePaid(instanceId: String, info: SCAdInfo) {
        emitEvent(
            event = "OnBannerRevenuePaid",
            instanceId = instanceId,
            revenueMicroUsd = info.revenueMicroUsd,
            expectedRevenueMicroUsd = info.expectedRevenueMicroUsd,
            creativeId = info.creativeIdentifier ?: "",
            revenuePrecision = info.revenuePrecision ?: "",
            dspName = info.dspName ?: "",
            countryCode = info.countryCode ?: "",
        )
    }

    /**
     * Error events always carry the instance ID, plus a code and message when those are non-empty.
     */
    private fun emitErrorEvent(event: String, instanceId: String, code: Int, message: String) {
        emitEvent(event = event, instanceId = instanceId, errorCode = code, error = message)
    }

    /**
     * A when expression with no else, so a new SCError subtype stops this from compiling until it
     * is mapped. The bridge also uses literal codes of its own: 2000 for no_bid, 3000 for
     * not_loaded, and 1001 for init failures.
     */
    private fun toCode(e: SCError): Int = when (e) {
        is SCError.NotInitialized -> 1000
        is SCError.SdkInitFailed -> 1001
        is SCError.NetworkError -> 2002
        is SCError.CreativeLoadFailed -> 2004
        is SCError.AdExpired -> 3001
        is SCError.AdAlreadyShowing -> 3002
    }

    /**
     * Only the init and network errors append their detail text; the other messages are fixed
     * tokens.
     */
    private fun toMessage(e: SCError): String = when (e) {
        is SCError.NotInitialized -> "not_initialized"
        is SCError.SdkInitFailed -> "init_failed: ${e.detail}"
        is SCError.NetworkError -> "network: ${e.detail}"
        is SCError.CreativeLoadFailed -> "creative_load_failed"
        is SCError.AdExpired -> "ad_expired"
        is SCError.AdAlreadyShowing -> "ad_already_showing"
    }


    // ── 초기화 ──

    @JvmStatic
    fun initialize(sdkKey: String, serverURL: String) {
        // The application context is passed to the SDK rather than the activity itself.
        val context = currentActivity()?.applicationContext

        if (context == null) {
            // Reported at once, with the same 1001 code that SdkInitFailed maps to.
            emitErrorEvent("OnSdkInitializeFailed", "", 1001, "no_activity")
            return
        }

        val params = SCInitParams(sdkKey = sdkKey, serverURL = serverURL)

        // OnSdkInitialized is sent only after SDK initialize returns without throwing.
        scope.launch {
            try {
                SCDspSDK.instance.initialize(context, params)
                emitEvent("OnSdkInitialized")
            } catch (e: Exception) {
                // Any exception becomes a 1001 failure, with "unknown" when it has no message.
                emitErrorEvent("OnSdkInitializeFailed", "", 1001, e.message ?: "unknown")
            }
        }
    }

    // ── Consent / 프라이버시 ──
    // Each setter just writes a public SCPrivacySettings field.

    @JvmStatic
    fun setIsDoNotSell(value: Boolean) { SCPrivacySettings.doNotSell = value }

    @JvmStatic
    fun setIsAgeRestrictedUser(value: Boolean) { SCPrivacySettings.ageRestrictedUser = value }

    @JvmStatic
    fun setUSPrivacyString(value: String) { SCPrivacySettings.usPrivacyString = value }

    @JvmStatic
    fun setTCFConsentString(value: String) { SCPrivacySettings.tcfConsentString = value }

    @JvmStatic
    fun setHasUserConsent(value: Boolean) { SCPrivacySettings.hasUserConsent = value }

    // ── ILRD ──

    @JvmStatic
    @Throws(JSONException::class)
    fun trackILRD(
        revenue: Double,
        adUnitId: String,
        adFormat: String,
        mediationNetworkName: String,
        countryCode: String,
        mediationAdUnit: String,
        mediationCreativeId: String,
        mediationDspName: String,
        mediationNetworkPlacement: String,
        mediationRevenuePrecision: String,
    ) {
        // Passes the values straight through; @Throws declares JSONException for Java/Unity
        // callers, who must handle it.
        SCDspSDK.instance.trackILRD(
            revenue,
            adUnitId,
            adFormat,
            mediationNetworkName,
            countryCode,
            mediationAdUnit,
            mediationCreativeId,
            mediationDspName,
            mediationNetworkPlacement,
            mediationRevenuePrecision,
        )
    }

    // ── Watchdog ──

    @JvmStatic
    fun onShowWatchdogTimeout(instanceId: String, adUnitId: String, adFormat: String, phase: String, elapsedMs: Long) {
        // Looks in the interstitial map first, then the rewarded one; an instance that is already
        // gone gives "" and the raw-URL branch below.
        val adId = interstitials[instanceId]?.bidResponse?.adId
            ?: rewardeds[instanceId]?.bidResponse?.adId
            ?: ""

        val tracker = AnalyticsTracker.instance
        // Nothing is sent unless a tracking base URL is configured, but the cleanup below always
        // runs.
        if (tracker.baseUrl.isNotEmpty()) {
            // Starts with "&" so it can be appended after an existing query string in both
            // branches.
            val extra = "&ad_unit_id=$adUnitId&format=$adFormat&phase=$phase&elapsed_ms=$elapsedMs"
            if (adId.isEmpty()) {
                // No ad to attribute the timeout to — send the raw tracking URL.
                tracker.sender.send(
                    "${tracker.baseUrl}/v1/tr/tracking/watchdog_timeout?ts=${tracker.clock()}" +
                        "&fg_ms=${tracker.foregroundMs?.invoke() ?: -1L}$extra${tracker.commonParams()}",
                    true,
                )
            } else {
                // With a known ad, the same extra parameters go through the tracker's per-ad event
                // path.
                tracker.trackAdEvent("watchdog_timeout", adId, extra)
            }
        }

        // Both formats are cleared because the caller's adFormat is not used to choose. A load
        // still in flight is not cancelled: a success stores the ad without showing it, and a
        // failure emits only OnXLoadFailed, because the placement is gone.
        interstitialShows.loading.remove(instanceId)
        interstitialShows.placements.remove(instanceId)
        rewardedShows.loading.remove(instanceId)
        rewardedShows.placements.remove(instanceId)
        interstitials.remove(instanceId)
        rewardeds.remove(instanceId)

        // Close any ad activity still on screen.
        scope.launch {
            // Runs on the main scope because finishing an activity is UI work; a cleared reference
            // or no holder means nothing is closed.
            AdActivityHolder.activityRef?.get()?.finish()
        }
    }

    // ── Interstitial ──

    @JvmStatic
    fun loadInterstitial(instanceId: String, adUnitId: String) {
        // Pending-show 코디네이션을 SDK 호출보다 먼저 등록한다.
        interstitialShows.loading.add(instanceId)

        // The coroutine is dispatched to Main and runs later, so a showInterstitial made before it
        // starts still sees the ID in loading and queues its placement instead of failing.
        scope.launch {
            when (val result = SCDspSDK.instance.requestInterstitial(adUnitId)) {
                is SCAdResult.Loaded -> {
                    // The listeners are attached before the ad is stored. The revenue lambda reads
                    // snapshotAd.bidResponse each time it fires.
                    val snapshotAd = result.ad as SCInterstitialAd
                    snapshotAd.listener = InterstitialAdListener(instanceId)
                    snapshotAd.revenueListener = { _ ->
                        emitAdRevenuePaid("OnInterstitialRevenuePaid", instanceId, snapshotAd.bidResponse)
                    }
                    // Overwrites any ad already stored under this ID, so reloading an ID replaces
                    // the old ad.
                    interstitials[instanceId] = snapshotAd
                    emitAdRevenuePaid("OnInterstitialLoaded", instanceId, snapshotAd.bidResponse)
                    // Runs after OnInterstitialLoaded is emitted, so Unity sees Loaded before any
                    // events from a queued show.
                    onInterstitialReady(instanceId, snapshotAd)
                }
                is SCAdResult.Error -> {
                    onInterstitialLoadFailed(instanceId, toCode(result.error), toMessage(result.error))
                }
                SCAdResult.NoBid -> {
                    // Code 2000 with "no_bid" is the same pair a banner uses for a null error.
                    onInterstitialLoadFailed(instanceId, 2000, "no_bid")
                }
            }
        }
    }

    @JvmStatic
    fun isInterstitialReady(instanceId: String): Boolean {
        // False both when nothing is stored and when the stored ad reports not ready.
        return interstitials[instanceId]?.isReady() == true
    }

    @JvmStatic
    fun showInterstitial(instanceId: String, placement: String) {
        val interstitialAd = interstitials[instanceId]
        if (interstitialAd != null) {
            // A stored ad is handed to AdPresenter without checking isReady first.
            AdPresenter.present(PresentInterstitial(instanceId, interstitialAd, placement))
            return
        }

        if (!interstitialShows.loading.contains(instanceId)) {
            // Fails only when there is no stored ad and no load in flight.
            emitErrorEvent("OnInterstitialShowFailed", instanceId, 3000, "not_loaded")
            return
        }
        // Load in progress — the show runs when the load completes; the first placement wins.
        interstitialShows.placements.putIfAbsent(instanceId, placement)
    }

    @JvmStatic
    fun destroyInterstitial(instanceId: String) {
        // Only drops references and pending state, without calling any method on the ad. A load
        // still running is not cancelled and can store the ad again when it finishes.
        interstitials.remove(instanceId)
        interstitialShows.loading.remove(instanceId)
        interstitialShows.placements.remove(instanceId)
    }

    internal fun onInterstitialLoadFailed(instanceId: String, code: Int, message: String) {
        interstitialShows.loading.remove(instanceId)
        // Clearing loading first means a show arriving now fails with not_loaded instead of being
        // queued. For example, show during a load, then NoBid, gives OnInterstitialLoadFailed 2000
        // no_bid followed by OnInterstitialShowFailed 2000 no_bid.
        val hadPendingShow = interstitialShows.placements.remove(instanceId) != null
        emitErrorEvent("OnInterstitialLoadFailed", instanceId, code, message)
        if (hadPendingShow) {
            emitErrorEvent("OnInterstitialShowFailed", instanceId, code, message)
        }
    }

    internal fun onInterstitialReady(instanceId: String, ad: SCInterstitialAd) {
        interstitialShows.loading.remove(instanceId)
        // Without a queued placement, the ad just stays stored for a later showInterstitial.
        val placement = interstitialShows.placements.remove(instanceId) ?: return
        AdPresenter.present(PresentInterstitial(instanceId, ad, placement))
    }

    // ── Rewarded ──

    @JvmStatic
    fun loadRewarded(instanceId: String, adUnitId: String) {
        // Registered before launching, for the same reason as in loadInterstitial.
        rewardedShows.loading.add(instanceId)

        scope.launch {
            when (val result = SCDspSDK.instance.requestRewarded(adUnitId)) {
                is SCAdResult.Loaded -> {
                    val snapshotAd = result.ad as SCRewardedAd
                    snapshotAd.listener = RewardedAdListener(instanceId)
                    snapshotAd.revenueListener = { _ ->
                        emitAdRevenuePaid("OnRewardedRevenuePaid", instanceId, snapshotAd.bidResponse)
                    }
                    rewardeds[instanceId] = snapshotAd
                    emitAdRevenuePaid("OnRewardedLoaded", instanceId, snapshotAd.bidResponse)
                    // Emits OnRewardedLoaded first, then presents any queued show.
                    onRewardedReady(instanceId, snapshotAd)
                }
                is SCAdResult.Error -> {
                    onRewardedLoadFailed(instanceId, toCode(result.error), toMessage(result.error))
                }
                SCAdResult.NoBid -> {
                    onRewardedLoadFailed(instanceId, 2000, "no_bid")
                }
            }
        }
    }

    @JvmStatic
    fun isRewardedReady(instanceId: String): Boolean {
        // Same readiness rule as interstitials.
        return rewardeds[instanceId]?.isReady() == true
    }

    @JvmStatic
    fun showRewarded(instanceId: String, placement: String) {
        val rewardedAd = rewardeds[instanceId]
        if (rewardedAd != null) {
            // Presents the stored ad at once; otherwise the code below fails the show or queues
            // it.
            AdPresenter.present(PresentRewarded(instanceId, rewardedAd, placement))
            return
        }

        if (!rewardedShows.loading.contains(instanceId)) {
            emitErrorEvent("OnRewardedShowFailed", instanceId, 3000, "not_loaded")
            return
        }
        // Load in progress — the show runs when the load completes; the first placement wins.
        rewardedShows.placements.putIfAbsent(instanceId, placement)
    }

    @JvmStatic
    fun destroyRewarded(instanceId: String) {
        // Clears state only; an in-flight load is not cancelled.
        rewardeds.remove(instanceId)
        rewardedShows.loading.remove(instanceId)
        rewardedShows.placements.remove(instanceId)
    }

    internal fun onRewardedLoadFailed(instanceId: String, code: Int, message: String) {
        rewardedShows.loading.remove(instanceId)
        // A ShowFailed event follows only when a show was queued during the load.
        val hadPendingShow = rewardedShows.placements.remove(instanceId) != null
        emitErrorEvent("OnRewardedLoadFailed", instanceId, code, message)
        if (hadPendingShow) {
            emitErrorEvent("OnRewardedShowFailed", instanceId, code, message)
        }
    }

    internal fun onRewardedReady(instanceId: String, ad: SCRewardedAd) {
        rewardedShows.loading.remove(instanceId)
        // Nothing is presented unless a show was requested while loading.
        val placement = rewardedShows.placements.remove(instanceId) ?: return
        AdPresenter.present(PresentRewarded(instanceId, ad, placement))
    }

    // ── Banner ──
    //
    //   - Banners are added directly to `activity.window.decorView as ViewGroup`.
    //   - position==0 → TOP, anything else → BOTTOM, horizontally centered.

    @JvmStatic
    fun createBanner(instanceId: String, adUnitId: String, isMrec: Boolean, position: Int, placement: String) {
        // Returns silently, with no event, when no Unity activity is found. The view work runs on
        // the UI thread, which is also the only place the banners map is touched.
        val activity = currentActivity() ?: return
        activity.runOnUiThread {
            createBannerView(instanceId, activity, position, adUnitId, isMrec, placement)
        }
    }

    @JvmStatic
    fun showBanner(instanceId: String) {
        val activity = currentActivity() ?: return
        activity.runOnUiThread {
            showBannerView(instanceId)
        }
    }

    @JvmStatic
    fun hideBanner(instanceId: String) {
        val activity = currentActivity() ?: return
        activity.runOnUiThread {
            hideBannerView(instanceId)
        }
    }

    @JvmStatic
    fun destroyBanner(instanceId: String) {
        val activity = currentActivity() ?: return
        activity.runOnUiThread {
            destroyBannerView(instanceId)
        }
    }

    private fun createBannerView(
        instanceId: String,
        activity: Activity,
        position: Int,
        adUnitId: String,
        isMrec: Boolean,
        placement: String,
    ) {
        // Idempotent re-create — drop any prior view under the same instanceId
        // before inserting a new one.
        banners.remove(instanceId)?.apply {
            destroy()
            (parent as? ViewGroup)?.removeView(this)
        }

        val view = SCBannerAdView(activity).apply {
            this.adUnitId = adUnitId
            this.isMrec = isMrec
            // An empty placement is passed to the view as null.
            this.placement = placement.ifEmpty { null }
            listener = BannerAdListener(instanceId)
            revenueListener = { info -> emitBannerRevenuePaid(instanceId, info) }
        }

        // Only 0 selects the top; for example, 1 or -1 both give bottom, centered horizontally.
        val gravity = if (position == 0) {
            Gravity.TOP or Gravity.CENTER_HORIZONTAL
        } else {
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }
        // WRAP_CONTENT lets the banner size itself, and gravity places it within the decor view.
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            gravity,
        )

        (activity.window.decorView as ViewGroup).addView(view, lp)
        // Stored before load() so show, hide and destroy calls can reach it while it is still
        // loading.
        banners[instanceId] = view
        // Loading starts only after the view is attached.
        view.load()
    }

    private fun destroyBannerView(instanceId: String) {
        // Unknown IDs are ignored; the view is destroyed before it is detached from its parent.
        val view = banners.remove(instanceId) ?: return
        view.destroy()
        (view.parent as? ViewGroup)?.removeView(view)
    }

    private fun showBannerView(instanceId: String) {
        val v = banners[instanceId] ?: return
        // Show and hide only toggle visibility; GONE also frees the banner's layout space.
        v.visibility = View.VISIBLE
    }

    private fun hideBannerView(instanceId: String) {
        val v = banners[instanceId] ?: return
        v.visibility = View.GONE
    }

    // ── Ad listeners: ad callbacks become the bridge's events ──

    private open class InterstitialAdListener(
        protected val instanceId: String,
        private val format: String = "Interstitial",
    ) : SCAdListener {
        /**
         * The format string builds event names, giving for example "OnInterstitialDisplayed" or
         * "OnRewardedDisplayed".
         */
        override fun onAdDisplayed() = emitEvent("On${format}Displayed", instanceId)
        override fun onAdDisplayFailed(error: SCError) =
            emitErrorEvent("On${format}ShowFailed", instanceId, toCode(error), toMessage(error))
        override fun onAdClicked() = emitEvent("On${format}Clicked", instanceId)
        override fun onAdHidden() = emitEvent("On${format}Hidden", instanceId)
    }

    /**
     * Reuses the full-screen callbacks with the "Rewarded" prefix and adds the reward event.
     */
    private class RewardedAdListener(instanceId: String) : InterstitialAdListener(instanceId, "Rewarded") {
        override fun onUserRewarded() = emitEvent("OnRewardedReceivedReward", instanceId)
    }

    private class BannerAdListener(private val instanceId: String) : SCAdListener {
        override fun onAdLoaded() = emitEvent("OnBannerLoaded", instanceId)
        /**
         * A null error means no fill and reports 2000 no_bid; real errors use the shared code and
         * message maps.
         */
        override fun onAdLoadFailed(error: SCError?) = if (error == null) {
            emitErrorEvent("OnBannerLoadFailed", instanceId, 2000, "no_bid")
        } else {
            emitErrorEvent("OnBannerLoadFailed", instanceId, toCode(error), toMessage(error))
        }
        /**
         * Banner clicks carry only the instance ID.
         */
        override fun onAdClicked() = emitEvent("OnBannerClicked", instanceId)
    }

}
