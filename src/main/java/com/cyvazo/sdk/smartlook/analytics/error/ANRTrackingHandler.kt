/*
 * A daemon watchdog, started at most once, posts a timestamp update to the main looper every
 * second and measures how long ago one last ran. The report carries the main thread's stack. It is
 * only added to the queue, not read, so it goes out with the next upload.
 */
package com.cyvazo.sdk.smartlook.analytics.error

import android.os.Handler
import android.os.Looper
import com.cyvazo.sdk.smartlook.upload.UploadQueue
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** A watchdog that reports once each stretch of 5 s in which the main thread runs none of its posts. */
class ANRTrackingHandler {

    companion object {
        private val enabled = AtomicBoolean()

        @Volatile
        private var lastRun = System.nanoTime()
    }

    fun enable() {
        if (enabled.compareAndSet(false, true)) thread(isDaemon = true, name = "smartlook-anr") {
            val main = Handler(Looper.getMainLooper())
            var reported = false
            while (true) {
                main.post { lastRun = System.nanoTime() }
                Thread.sleep(1000)
                // A gap under 5 s resets reported, so a later stall is reported again.
                if (System.nanoTime() - lastRun < 5_000_000_000L) reported = false
                else if (!reported) {
                    reported = true
                    UploadQueue.getInstance().add("anr", JSONObject().put("trace", main.looper.thread.stackTrace.joinToString("\n")))
                }
            }
        }
    }
}
