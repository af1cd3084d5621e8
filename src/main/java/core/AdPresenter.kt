/*
 * Keeps the on-screen ad activity in a weak reference, which AdController checks to refuse a
 * second show. Also posts presentations to the main looper.
 */
package core

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/** The ad activity on screen, held weakly so a finished activity is not kept alive. */
internal object AdActivityHolder {
    @Volatile
    var activityRef: WeakReference<Activity>? = null
}

/** Runs presentations on the main thread, where activities are started. */
internal object AdPresenter {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun present(presentation: Runnable) {
        // Always posted, so the runnable runs later even when this is called on the main thread.
        mainHandler.post(presentation)
    }
}
