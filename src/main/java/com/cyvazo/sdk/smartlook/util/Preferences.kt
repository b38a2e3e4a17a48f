/*
 * Stores the SDK settings in a private shared preferences file and reads it again on every getter
 * call. put writes a Boolean as a boolean and treats every other value as a nullable String.
 */
package com.cyvazo.sdk.smartlook.util

import android.content.Context
import com.cyvazo.sdk.smartlook.config.EventTrackingSettings
import org.json.JSONObject

object Preferences {

    private fun prefs() = application().getSharedPreferences("smartlook", Context.MODE_PRIVATE)

    /**
     * apply writes in the background but updates the in-memory copy at once, so a get right after
     * sees the new value.
     */
    private fun put(key: String, value: Any?) =
            prefs().edit().apply { if (value is Boolean) putBoolean(key, value) else putString(key, value as String?) }.apply()

    private fun string(key: String) = prefs().getString(key, null)

    private fun flag(key: String, default: Boolean = false) = prefs().getBoolean(key, default)

    fun setApiKey(key: String) = put("apiKey", key)
    fun getApiKey() = string("apiKey")

    fun setUseCellular(useCellular: Boolean) = put("useCellular", useCellular)
    /**
     * Cellular upload is allowed until it is set otherwise.
     */
    fun isUseCellular() = flag("useCellular", true)

    fun setSentViaHybrid(hybrid: Boolean) = put("sentViaHybrid", hybrid)
    fun isSentViaHybrid() = flag("sentViaHybrid")

    fun setTrackedEventKey(key: String) = put("trackedEventKey", key)
    fun getTrackedEventKey() = string("trackedEventKey")

    fun setTrackedEventProperties(properties: String?) = put("trackedEventProperties", properties)
    fun getTrackedEventProperties() = string("trackedEventProperties")

    fun setTrackedEventUploaded(uploaded: Boolean) = put("trackedEventUploaded", uploaded)
    fun isTrackedEventUploaded() = flag("trackedEventUploaded")

    fun setEventTrackingSettings(settings: EventTrackingSettings) = put("eventApi", settings.api)
    /**
     * Null until setEventTrackingSettings runs, which keeps UploadQueue from sending the tracked
     * event before then.
     */
    fun getEventTrackingSettings() = if (prefs().contains("eventApi")) EventTrackingSettings(flag("eventApi")) else null

    fun setDebugMode(isOn: Boolean) = put("debugMode", isOn)
    fun isDebugMode() = flag("debugMode")

    fun saveRuntimeInfo(info: JSONObject) = put("runtimeInfo", info.toString())
    /**
     * Null until saveRuntimeInfo runs. UploadQueue.post attaches whatever was saved last.
     */
    fun getRuntimeInfo() = string("runtimeInfo")?.let(::JSONObject)
}
