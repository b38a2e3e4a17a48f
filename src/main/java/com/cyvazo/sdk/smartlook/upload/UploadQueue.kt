/*
 * Stores queued JSON items as files and posts them in order on a single background thread. add
 * stamps each item with type, session id and time. startReading sends the one tracked event when
 * the settings allow, then the files oldest first, deleting each only after a 2xx answer. request
 * also serves the settings fetch.
 */
@file:Suppress("DEPRECATION")

package com.cyvazo.sdk.smartlook.upload

import android.content.Context
import android.net.ConnectivityManager
import com.cyvazo.sdk.smartlook.analytics.video.handlers.ScreenLifecycleHandler
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.Preferences
import com.cyvazo.sdk.smartlook.util.application
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class UploadQueue private constructor() {

    private val queued = AtomicBoolean()
    /**
     * At most one thread. Core size and keep-alive are zero, so the thread exits as soon as the
     * queue is empty, which is what the tests wait for by its name.
     */
    private val reader = ThreadPoolExecutor(0, 1, 0, TimeUnit.SECONDS, LinkedBlockingQueue(), ThreadFactory { Thread(it, THREAD) })
    private val sequence = AtomicLong()

    private fun folder() = File(application().filesDir, "smartlook-queue").apply { mkdirs() }

    private fun stamp(type: String, item: JSONObject) =
            item.put("type", type).put("session", ScreenLifecycleHandler.sessionId).put("time", System.currentTimeMillis())

    fun add(type: String, item: JSONObject) = apply {
        // Zero-padded so that name order is time order, with the counter settling ties within one
        // millisecond: time 42 and counter 7 give 0000000000042-000000007.
        val name = "%013d-%09d".format(System.currentTimeMillis(), sequence.incrementAndGet())
        // moved in whole, so that no half file is read
        File(application().filesDir, name).apply { writeText(stamp(type, item).toString()) }.renameTo(File(folder(), name))
    }

    /** Has the one reader post the tracked event, then the files in order up to a failure, once more if it reads. */
    fun startReading() {
        if (queued.compareAndSet(false, true)) reader.execute {
            // Cleared as the run begins, not when it ends, so an item added during this run is
            // picked up by the run that a later call queues.
            queued.set(false)
            val key = Preferences.getTrackedEventKey()
            if (key != null && Preferences.getEventTrackingSettings()?.api == true && !Preferences.isTrackedEventUploaded()) {
                val event = JSONObject().put("key", key).put("properties", Preferences.getTrackedEventProperties()?.let(::JSONObject))
                // Marked uploaded only on success, so a failed post is retried on the next read.
                if (post(stamp("trackedEvent", event))) Preferences.setTrackedEventUploaded(true)
            }
            for (file in folder().listFiles()!!.sorted()) {
                // Stops at the first failure so that later files keep their order.
                if (!post(JSONObject(file.readText()))) break
                file.delete()
            }
        }
    }

    private fun post(item: JSONObject) =
            request("upload", item.put("runtime", Preferences.getRuntimeInfo()).put("hybrid", Preferences.isSentViaHybrid()).toString()) != null

    /** The answer on 2xx, else null; nothing is sent without an API key, nor on mobile data with cellular off. */
    fun request(path: String, body: String? = null): String? {
        val key = Preferences.getApiKey() ?: return null
        val network = (application().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        if (!Preferences.isUseCellular() && network?.type == ConnectivityManager.TYPE_MOBILE) return null
        return try {
            with(URL("${UploadConfig.environment.url}/$path").openConnection() as HttpURLConnection) {
                setRequestProperty("X-Api-Key", key)
                if (body != null) {
                    doOutput = true
                    // Writing a body turns HttpURLConnection's default GET into a POST, so upload
                    // is posted while settings stays a GET.
                    outputStream.use { it.write(body.toByteArray()) }
                }
                // Integer division accepts 200 to 299: for example, 204 / 100 = 2.
                if (responseCode / 100 == 2) inputStream.reader().readText() else null
            }
        } catch (e: Exception) {
            Logger.d(1, "Smartlook", "$path failed: $e")
            null
        }
    }

    companion object {
        const val THREAD = "smartlook-upload"

        private val instance = UploadQueue()

        fun getInstance() = instance
    }
}
