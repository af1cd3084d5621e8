/*
 * Checks under Robolectric that ApiModelHelper's builders and calls give the platform's results.
 * It builds objects through them and reads back a notification channel id, an empty resources
 * loader, a route discovery preference, a priority queue order, view focus flags and autofill
 * dispatch.
 */
package com.google.firebase

import android.view.View
import android.view.ViewStructure
import android.view.contentcapture.ViewNode
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.textfield.TextInputLayout
import io.pririto.dsp.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiModelHelperTest {

    @Test
    fun wrappersReachThePlatformCalls() = with(ApiModelHelper) {
        // The built notification must carry the channel id the builder was given.
        assertEquals("ads", newNotificationBuilder(app, "ads").build().channelId)
        assertTrue(newResourcesLoader().providers.isEmpty())
        val preference = newRouteDiscoveryPreferenceBuilder(listOf("media"), true).build()
        assertEquals(listOf("media"), preference.preferredFeatures)
        assertTrue(preference.shouldPerformActiveScan())

        // A comparator written for a supertype orders a queue of the subtype; the head is least.
        val byLength = Comparator<CharSequence> { a, b -> a.length - b.length }
        val queue = byLength.createPriorityQueue<String>().apply { addAll(listOf("ccc", "a", "bb")) }
        assertEquals("a", queue.poll())

        // Each setter is checked by reading back the platform's own getter.
        assertTrue(AppBarLayout(app).apply { setKeyboardNavigationCluster(true) }.isKeyboardNavigationCluster)
        assertFalse(NavigationBarItemView(app).apply { setDefaultFocusHighlightEnabled(false) }.defaultFocusHighlightEnabled)

        // The autofill calls stay virtual: an override in a subclass runs, with the flags.
        val seen = mutableListOf<String>()
        val input = object : TextInputLayout(app) {
            override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) { seen += "structure $flags" }
            override fun onProvideAutofillVirtualStructure(structure: ViewStructure, flags: Int) { seen += "virtual $flags" }
        }
        // The autofill id read through a View reference and through the subclass must be the same
        // object.
        assertSame((input as View).autofillId, input.getAutofillId())
        input.onProvideAutofillStructure(ViewNode.ViewStructureImpl(input), 1)
        input.onProvideAutofillVirtualStructure(ViewNode.ViewStructureImpl(input), 1)
        // Both overrides ran, in call order, and each received flags 1.
        assertEquals(listOf("structure 1", "virtual 1"), seen)
    }
}
