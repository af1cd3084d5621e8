/*
 * Helpers shared by the Robolectric tests: the test application, a polling wait that keeps the
 * main looper running, and a step that launches the ad activity the SDK asked the system to start.
 */
package io.pririto.dsp

import android.app.Application
import android.os.Looper
import io.pririto.dsp.ad.SCAdActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [done] holds, while the SDK's I/O goes on in other threads. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Robolectric's paused looper runs posted main-thread work only when idled, so callbacks
        // posted by the SDK would otherwise never run.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Does the system's part: brings up the ad screen that the SDK started. */
internal fun bringUpAdActivity(): SCAdActivity {
    // Robolectric only records startActivity, so the recorded intent is taken here and built
    // through the activity's lifecycle.
    waitFor { shadowOf(app).peekNextStartedActivity() != null }
    return Robolectric.buildActivity(SCAdActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
}
