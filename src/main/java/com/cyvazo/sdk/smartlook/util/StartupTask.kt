/*
 * Posting to the main looper delays the fetch until the current main-thread work is done. The
 * worker borrows the upload thread's name, so the tests wait for it too. A missing or unreadable
 * settings answer is only logged, and the queue is read either way.
 */
package com.cyvazo.sdk.smartlook.util

import android.os.Handler
import android.os.Looper
import com.cyvazo.sdk.smartlook.config.EventTrackingSettings
import com.cyvazo.sdk.smartlook.upload.UploadQueue
import org.json.JSONObject
import kotlin.concurrent.thread

/** Posted by a session start to run after it: fetches the settings, then reads the upload queue. */
object StartupTask {

    fun run() = Handler(Looper.getMainLooper()).post {
        thread(name = UploadQueue.THREAD) {
            try {
                val settings = JSONObject(UploadQueue.getInstance().request("settings")!!)
                Preferences.setEventTrackingSettings(EventTrackingSettings(settings.getBoolean("api")))
            } catch (e: Exception) {
                Logger.d(1, "Smartlook", "Settings not read: $e")
            }
            UploadQueue.getInstance().startReading()
        }
    }
}
