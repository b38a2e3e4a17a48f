/*
 * Tracks the resumed activity through lifecycle callbacks and runs a capture loop on the main
 * looper that passes that activity to VideoCaptureHandler. The companion holds process-wide state:
 * the recording flag that start and pause set, the session flag, and the session id that
 * UploadQueue stamps on every item. start may run repeatedly and still keeps one callback
 * registration and one loop.
 */
package com.cyvazo.sdk.smartlook.analytics.video.handlers

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.cyvazo.sdk.smartlook.Smartlook
import com.cyvazo.sdk.smartlook.analytics.video.overlay.Overlay
import com.cyvazo.sdk.smartlook.analytics.video.sampling.SamplingConfig
import com.cyvazo.sdk.smartlook.util.application
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/** Follows the shown activity and captures it at the sampling rate. */
class ScreenLifecycleHandler {

    companion object {
        val recording = AtomicBoolean()
        val sessionActive = AtomicBoolean()

        /**
         * Read by UploadQueue each time an item is added, so a new id applies from the next item
         * on.
         */
        var sessionId = UUID.randomUUID().toString()

        /**
         * Weak, so a finished activity can be collected. It is empty between a pause and the next
         * resume.
         */
        var current = WeakReference<Activity>(null)

        private val main = Handler(Looper.getMainLooper())

        private val capture = object : Runnable {
            override fun run() {
                val activity = current.get()
                if (activity != null && Smartlook.isRecording()) VideoCaptureHandler().capture(activity)
                // Rescheduled after every tick and reads fps each time: at 2 fps the delay is 1000
                // / 2 = 500 ms, and at 3 fps integer division gives 333 ms.
                main.postDelayed(this, 1000L / SamplingConfig.fps)
            }
        }

        private val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                current = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) = current.clear()
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        }
    }

    /** The activity whose record in ActivityThread is not paused. */
    fun getCurrentActivity(): Activity? {
        val thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null)
        val records = field(thread, "mActivities") as Map<*, *>
        // Reads private fields by reflection. The first unpaused record wins, and the result is
        // null when every record is paused.
        return records.values.firstOrNull { field(it!!, "paused") == false }?.let { field(it, "activity") as Activity }
    }

    private fun field(of: Any, name: String) = of.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(of)

    fun startWithActivity(activity: Activity) {
        current = WeakReference(activity)
        start(activity.application)
    }

    fun startWithoutActivity() = start(application())

    private fun start(app: Application) {
        // once per Application
        app.unregisterActivityLifecycleCallbacks(callbacks)
        app.registerActivityLifecycleCallbacks(callbacks)
        sessionActive.set(true)
        // Removing any pending tick before posting keeps a single capture loop however often start
        // runs.
        main.removeCallbacks(capture)
        main.postDelayed(capture, 1000L / SamplingConfig.fps)
    }

    fun getRecordingFlag() = recording

    fun getSessionActiveFlag() = sessionActive

    fun setColor(color: Int) = Overlay.setColor(color)

    fun resetSession() {
        sessionId = UUID.randomUUID().toString()
        sessionActive.set(true)
    }
}
