package com.google.firebase

import android.app.Notification
import android.content.Context
import android.content.res.loader.ResourcesLoader
import android.media.RouteDiscoveryPreference
import android.view.ViewStructure
import android.view.autofill.AutofillId
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.textfield.TextInputLayout
import java.util.Comparator
import java.util.PriorityQueue

/**
 * Static wrappers around platform and Material calls that only exist on newer API levels.
 */
object ApiModelHelper {
    @JvmStatic
    fun newNotificationBuilder(context: Context, channelId: String): Notification.Builder {
        return Notification.Builder(context, channelId)
    }

    @JvmStatic
    fun newResourcesLoader(): ResourcesLoader {
        return ResourcesLoader()
    }

    @JvmStatic
    fun newRouteDiscoveryPreferenceBuilder(
        preferredFeatures: List<String>,
        activeScan: Boolean
    ): RouteDiscoveryPreference.Builder {
        return RouteDiscoveryPreference.Builder(preferredFeatures, activeScan)
    }

    @JvmStatic
    @JvmName(name = "getAutofillId")
    fun TextInputLayout.getAutofillId(): AutofillId? {
        return this.autofillId
    }

    /**
     * Accepting Comparator<in T> lets a comparator for a supertype order a queue of T. The head is
     * the least element under it.
     */
    @JvmStatic
    fun <T> Comparator<in T>.createPriorityQueue(): PriorityQueue<T> {
        return PriorityQueue(this)
    }

    @JvmStatic
    fun emptyOutlineFirst() {
    }

    @JvmStatic
    @JvmName(name = "setKeyboardNavigationCluster")
    fun AppBarLayout.setKeyboardNavigationCluster(isCluster: Boolean) {
        this.isKeyboardNavigationCluster = isCluster
    }

    @JvmStatic
    @JvmName(name = "setDefaultFocusHighlightEnabled")
    fun NavigationBarItemView.setDefaultFocusHighlightEnabled(enabled: Boolean) {
        this.defaultFocusHighlightEnabled = enabled
    }

    /**
     * The call reaches View's method, since a member wins over an extension. It is virtual, so any
     * override in TextInputLayout or its subclasses still runs, and the flags pass through unchanged.
     */
    @JvmStatic
    @JvmName(name = "onProvideAutofillStructure")
    fun TextInputLayout.onProvideAutofillStructure(
        structure: ViewStructure,
        flags: Int
    ) {
        onProvideAutofillStructure(structure, flags)
    }

    @JvmStatic
    fun emptyOutlineSecond() {
    }

    /**
     * As above, the call stays virtual.
     */
    @JvmStatic
    @JvmName(name = "onProvideAutofillVirtualStructure")
    fun TextInputLayout.onProvideAutofillVirtualStructure(
        structure: ViewStructure,
        flags: Int
    ) {
        onProvideAutofillVirtualStructure(structure, flags)
    }

    @JvmStatic
    fun emptyOutlineThird() {
    }

    @JvmStatic
    fun emptyOutlineFourth() {
    }
}
