/*
 * Installs Reporter as the default uncaught-exception handler, wrapping whichever one was there.
 * enable does nothing when a Reporter is already installed, so repeated calls never report one
 * crash twice. The report is only queued and is sent by a later startReading.
 */
package com.cyvazo.sdk.smartlook.analytics.error

import android.util.Log
import com.cyvazo.sdk.smartlook.upload.UploadQueue
import org.json.JSONObject

/** Queues a report of each uncaught exception, then hands it on to the handler installed before. */
class CrashTrackingHandler {

    private class Reporter(val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, e: Throwable) {
            UploadQueue.getInstance().add("crash", JSONObject().put("thread", thread.name).put("trace", Log.getStackTraceString(e)))
            previous?.uncaughtException(thread, e)
        }
    }

    fun enable() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        if (previous !is Reporter) Thread.setDefaultUncaughtExceptionHandler(Reporter(previous))
    }
}
