/*
 * Abstract facade over the SDK's recording, masking and analytics services, with the handlers
 * behind it created lazily on first use. Every start variant funnels into startSessionInternal,
 * which runs once per started flag: it prepares preferences and sampling, enables crash and ANR
 * tracking, starts the screen lifecycle handler with whatever activity it can find, stores the API
 * key, then sets started. Most analytics calls then check isSetUp and do nothing before setup. The
 * single tracked event is an exception: trackEventWithProperties writes its key and properties to
 * Preferences even before setup and manages their upload flag there.
 */
package com.cyvazo.sdk.smartlook

import android.app.Activity
import android.os.Bundle
import android.support.annotation.ColorInt
import android.text.TextUtils
import android.view.View

import com.cyvazo.sdk.smartlook.analytics.SessionHandler
import com.cyvazo.sdk.smartlook.analytics.error.ANRTrackingHandler
import com.cyvazo.sdk.smartlook.analytics.error.CrashTrackingHandler
import com.cyvazo.sdk.smartlook.analytics.event.TrackingHandler
import com.cyvazo.sdk.smartlook.analytics.video.handlers.ScreenLifecycleHandler
import com.cyvazo.sdk.smartlook.analytics.video.handlers.VideoCaptureHandler
import com.cyvazo.sdk.smartlook.analytics.video.overlay.Overlay
import com.cyvazo.sdk.smartlook.analytics.video.sampling.SamplingConfig
import com.cyvazo.sdk.smartlook.config.Environment
import com.cyvazo.sdk.smartlook.upload.UploadConfig
import com.cyvazo.sdk.smartlook.upload.UploadQueue
import com.cyvazo.sdk.smartlook.util.BundleUtil
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.Preferences
import com.cyvazo.sdk.smartlook.util.RuntimeInfo
import com.cyvazo.sdk.smartlook.util.StartupTask

import org.json.JSONObject

abstract class SmartlookBase {

    companion object

    /**
     * set once setup has completed
     */
    @set:JvmName("started")
    private var started: Boolean = false

    /**
     * startSessionInternal calls this with true as its last step, so if an earlier setup step
     * throws the flag stays false and a later start call reruns the whole setup.
     */
    fun setStarted(isStarted: Boolean) {
        started = isStarted
    }

    fun isStarted(): Boolean = started

    /**
     * Changed and read only through these accessors and their aliases setActive/isActive; none of
     * the start or tracking paths in this class read it.
     */
    private var enabled: Boolean = false

    fun setEnabled(isEnabled: Boolean) {
        enabled = isEnabled
    }

    fun isEnabled(): Boolean = enabled

    // region SERVICES

    private val crashTrackingHandler: CrashTrackingHandler by lazy { CrashTrackingHandler() }

    /**
     * Like the other handlers in this region, built on first access, so one instance per object
     * serves all later calls.
     */
    private val anrTrackingHandler: ANRTrackingHandler by lazy { ANRTrackingHandler() }

    private val screenLifecycleHandler: ScreenLifecycleHandler by lazy { ScreenLifecycleHandler() }

    private val tracker: TrackingHandler by lazy { TrackingHandler() }

    private val sessionHandler: SessionHandler by lazy { SessionHandler() }

    private val videoCaptureHandler: VideoCaptureHandler by lazy { VideoCaptureHandler() }

    // endregion

    // region PRIMARY
    /**
     * Called when session should start immediately.
     */
    open fun startSession(key: String, cellularStatus: Boolean, samplingRate: Int?) {
        // Runs the setup, then calls start() even if the setup was skipped because the object had
        // already started or the key was empty.
        startSessionInternal(key, null, cellularStatus, samplingRate)
        startSmartlook()
    }

    open fun startSessionInternal(key: String, activity: Activity?, cellularStatus: Boolean, samplingRate: Int?) {
        // A second call after a successful start, or any call with an empty key, does nothing
        // here.
        if (!isStarted() && isValidApiKey(key)) {
            StartupTask.run()

            Preferences.saveRuntimeInfo(RuntimeInfo.collect())
            applySettings(cellularStatus, isHybridEngine())

            SamplingConfig.setSamplingRate(samplingRate)

            crashTrackingHandler.enable()

            anrTrackingHandler.enable()

            // The activity comes from the caller first, then from the lifecycle handler; a lookup
            // that throws is treated like no activity, which starts the handler without one.
            if (activity == null) {
                var lastActivity: Activity? = null
                try {
                    lastActivity = screenLifecycleHandler.getCurrentActivity()
                } catch (e: Exception) {
                }

                if (lastActivity == null) {
                    screenLifecycleHandler.startWithoutActivity()
                } else {
                    screenLifecycleHandler.startWithActivity(lastActivity)
                }
            } else {
                screenLifecycleHandler.startWithActivity(activity)
            }

            // Runs before started is set, so the key is saved only on the call that performs the
            // setup.
            startRecordingWithKey(key)

            setStarted(true)
        }
    }

    fun applySettings(useCellular: Boolean, sentViaHybrid: Boolean) {
        Preferences.setUseCellular(useCellular)
        Preferences.setSentViaHybrid(sentViaHybrid)
    }

    fun startSmartlook() {
        Smartlook.start()
    }

    fun pauseSmartlook() {
        Smartlook.pause()
    }

    /**
     * True only when setup has finished, the lifecycle handler's recording flag is set and the
     * session handler allows recording.
     */
    fun isRecording() = isStarted() && screenLifecycleHandler.getRecordingFlag().get() && sessionHandler.canRecord()

    fun setColor(@ColorInt color: Int) = screenLifecycleHandler.setColor(color)

    fun resetSession() {
        screenLifecycleHandler.resetSession()
    }

    fun isSessionActive(): Boolean = screenLifecycleHandler.getSessionActiveFlag().get()

    // endregion PRIMARY

    // region SENSITIVE VIEWS

    fun addSensitiveView(view: View) = sessionHandler.addSensitiveView(view)

    /**
     * Forwards one element at a time; an empty list changes nothing.
     */
    fun addSensitiveViews(views: List<View>) = views.forEach { addSensitiveView(it) }

    fun removeSensitiveView(view: View) = sessionHandler.removeSensitiveView(view)

    fun removeSensitiveViews(views: List<View>) = views.forEach { removeSensitiveView(it) }

    // endregion SENSITIVE VIEWS

    // region SAFE VIEWS

    fun addSafeView(view: View) = sessionHandler.addSafeView(view)

    fun addSafeViews(views: List<View>) = views.forEach { addSafeView(it) }

    fun removeSafeView(view: View) = sessionHandler.removeSafeView(view)

    fun removeSafeViews(views: List<View>) = views.forEach { removeSafeView(it) }

    // endregion SAFE VIEWS

    // region IGNORED CLASSES

    fun addIgnoredClass(clazz: Class<*>) = sessionHandler.addIgnoredClass(clazz)

    fun addIgnoredClasses(classes: List<Class<*>>) = classes.forEach { addIgnoredClass(it) }

    fun removeIgnoredClass(clazz: Class<*>) = sessionHandler.removeIgnoredClass(clazz)

    fun removeIgnoredClasses(classes: List<Class<*>>) = classes.forEach { removeIgnoredClass(it) }
    
    // endregion IGNORED CLASSES

    /**
     * No-op.
     */
    fun setSampleRate(sampleRate: Int) = Unit

    fun setCaptureMode(@ColorInt mode: Int) = Overlay.setColor(mode)

    // region  Event Tracking

    fun trackEvent(key: String) {

        // An empty key is ignored here, whereas the bundle and JSON variants below pass it on.
        if (key.isNotEmpty()) trackEventWithProperties(key, null)
    }

    fun trackEventWithBundle(key: String, bundle: Bundle?) {

        trackEventWithProperties(key, BundleUtil.toJson(bundle))
    }

    fun trackEventWithJson(key: String, jsonString: String?) {

        // Before setup, or when the string is not valid JSON, the call is dropped without storing
        // anything.
        if (isSetUp()) {
            try {
                trackEventWithProperties(key, JSONObject(jsonString))
            } catch (e: Exception) {
            }
        }
    }

    fun trackEventWithProperties(key: String, properties: JSONObject?) {

        // Compared against the stored values before they are overwritten just below; reversing the
        // order would always report no change.
        val valueHasChanged = key.hasChanged(properties, Preferences.getTrackedEventKey(), Preferences.getTrackedEventProperties())

        // Stored even when the key is empty or setup has not run, so the latest call always wins.
        Preferences.setTrackedEventKey(key)
        Preferences.setTrackedEventProperties(properties?.toString())

        // if key is not set
        if (key.isEmpty() || !isSetUp()) {

            // if value changed or was not tracked before
            if (valueHasChanged || !Preferences.isTrackedEventUploaded()) {
                // Either way the flag ends false whenever the value changed or was never uploaded,
                // and the queue is not started.
                Preferences.setTrackedEventUploaded(false) // reset upload flag
            }
            return
        }

        // When these settings are missing or have api off, no queue reading starts.
        val eventTrackingApi = Preferences.getEventTrackingSettings()

        // if event api is on
        if (eventTrackingApi != null && eventTrackingApi.api) {

            // reset upload flag to start queue reading
            if (valueHasChanged) {
                // An unchanged value keeps its uploaded flag, yet the queue is still asked to
                // start reading.
                Preferences.setTrackedEventUploaded(false)
            }

            // start queue reading
            UploadQueue.getInstance().startReading()
        } else {
            // if value changed or was not tracked before
            if (valueHasChanged || !Preferences.isTrackedEventUploaded()) {
                Preferences.setTrackedEventUploaded(false) // reset upload flag
                return
            }
        }
    }

    /**
     * Stored key "a" with stored properties {"x":1} and new key "a" with {"x":1} gives false; new
     * properties null with a stored value gives true, as does any key differing from the stored
     * one or no stored key.
     */
    private fun String.hasChanged(properties: JSONObject?, trackedKey: String?, trackedValue: String?) =
            trackedKey == null ||
                    trackedKey != this ||
                    properties != null && (trackedValue == null || trackedValue != properties.toString()) ||
                    properties == null && trackedValue != null

    fun setCustomProperty(key: String, property: String, value: String) = sessionHandler.setCustomProperty(key, property, value)

    // endregion Event Tracking

    // region  Analytics

    fun sendEvent(name: String) {
        if (isSetUp()) tracker.trackEvent(name)
    }

    fun sendEventWithBundle(name: String, bundle: Bundle?) {
        if (isSetUp()) tracker.trackEventWithBundle(name, bundle)
    }

    fun sendEventWithProperties(name: String, properties: JSONObject) {
        if (isSetUp()) tracker.trackEventWithProperties(name, properties)
    }

    fun sendEventWithJson(name: String, jsonString: String) {
        if (isSetUp()) {
            try {
                tracker.trackEventWithProperties(name, JSONObject(jsonString))
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Builds a one-entry object, so property "plan" with value "pro" is sent as {"plan":"pro"}
     * under the given name.
     */
    fun sendCustomProperty(name: String, property: String, value: String) = sendEventWithProperties(name, JSONObject().apply { put(property, value) })

    /**
     * Returns null before setup rather than asking the tracker.
     */
    fun getEventId(name: String): String? = if (isSetUp()) tracker.getEventId(name) else null

    fun getEventIdWithBundle(name: String, bundle: Bundle?): String? = if (isSetUp()) tracker.getEventIdWithBundle(name, bundle) else null

    fun getEventIdWithProperties(name: String, properties: JSONObject): String? = if (isSetUp()) tracker.getEventIdWithProperties(name, properties) else null

    fun cancelEvent(name: String) {
        if (isSetUp()) tracker.cancelEvent(name)
    }

    fun cancelEventWithBundle(name: String, bundle: Bundle?) {
        if (isSetUp()) tracker.cancelEventWithBundle(name, bundle)
    }

    fun cancelEventWithProperties(name: String, properties: JSONObject) {
        if (isSetUp()) tracker.cancelEventWithProperties(name, properties)
    }

    fun setEventProperty(name: String, property: String) {
        if (isSetUp()) tracker.setEventProperty(name, property)
    }

    fun setEventBundle(name: String, property: String, bundle: Bundle?) {
        if (isSetUp()) tracker.setEventBundle(name, property, bundle)
    }

    fun setEventJson(name: String, property: String, properties: JSONObject) {
        if (isSetUp()) tracker.setEventJson(name, property, properties)
    }

    fun trackJson(properties: JSONObject, replace: Boolean) {
        if (isSetUp()) tracker.trackJson(properties, replace)
    }

    fun trackBundle(bundle: Bundle, replace: Boolean) {
        // Converts the bundle and reuses the JSON path, so both share the replace behaviour of
        // trackJson.
        if (isSetUp()) tracker.trackJson(BundleUtil.toJson(bundle), replace)
    }

    fun trackJsonString(jsonString: String, replace: Boolean) {
        if (isSetUp()) {
            try {
                tracker.trackJson(JSONObject(jsonString), replace)
            } catch (e: Exception) { }
        }
    }

    fun trackKeyValue(key: String, value: String, replace: Boolean) {
        if (isSetUp()) tracker.trackJson(JSONObject().apply { put(key, value) }, replace)
    }

    fun endEvent(name: String) {
        if (isSetUp()) tracker.endEvent(name)
    }

    fun flushEvents() {
        if (isSetUp()) tracker.flushEvents()
    }

    // endregion Analytics

    fun setDebugMode(isOn: Boolean) {
        if (isSetUp()) Preferences.setDebugMode(isOn)
    }

    fun setActive(boolean: Boolean) = setEnabled(boolean)

    fun isActive() = isEnabled()


    fun startRecordingWithKey(key: String) {
        // For "beta_abc" the environment is switched and "abc" is stored; any other key is stored
        // unchanged with the environment left as is.
        if (key.startsWith("beta_")) {
            UploadConfig.environment = Environment(1)

            Preferences.setApiKey(key.replace("beta_", ""))
        } else {
            Preferences.setApiKey(key)
        }
    }

    // region VALIDATORS

    fun isSetUp(): Boolean {
        // Logs the message on every call made before setup, which is why each analytics method
        // that depends on it stays silent otherwise.
        if (!isStarted()) {
            Logger.d(0, "Smartlook", "Smartlook setup failed! Did you call setup() with correct Smartlook api key? ")
            return false
        }
        return true
    }

    fun isValidApiKey(apiKey: String): Boolean = if (TextUtils.isEmpty(apiKey)) {
        Logger.d(0, "Smartlook", "Smartlook api key cannot be empty!")
        false
    } else {
        true
    }

    /**
     * The second comparison matches, so this always returns true and startSessionInternal always
     * saves sentViaHybrid as true.
     */
    private fun isHybridEngine(): Boolean {
        // engine name of this build compared against the hybrid engines
        return "unity" == "unreal" ||
                "unity" == "unity" ||
                "unity" == "unityLite" ||
                "unity" == "cocos" ||
                "unity" == "flutter"
    }

    // endregion VALIDATORS

    // region  HYBRID

    open fun startSessionSafely(key: String, cellularStatus: Boolean, samplingRate: Int?) {
        // If the activity lookup or the setup itself throws, the setup is retried without an
        // activity; because started is set last, a failed first attempt does not block the retry.
        try {
            startSessionInternal(key, screenLifecycleHandler.getCurrentActivity(), cellularStatus, samplingRate)
        } catch (e: Exception) {
            startSessionInternal(key, null, cellularStatus, samplingRate)
        }
        startSmartlook()
    }

    open fun startSessionWithFallback(key: String, cellularStatus: Boolean, samplingRate: Int?) {
        // Same as startSessionSafely but leaves the call to start() to the caller.
        try {
            startSessionInternal(key, screenLifecycleHandler.getCurrentActivity(), cellularStatus, samplingRate)
        } catch (e: Exception) {
            startSessionInternal(key, null, cellularStatus, samplingRate)
        }
    }

    /**
     * The caller supplies the activity, so no lookup happens; start() follows whether or not the
     * setup ran.
     */
    open fun startSessionForActivity(key: String, cellularStatus: Boolean, activity: Activity, samplingRate: Int?) {
        startSessionInternal(key, activity, cellularStatus, samplingRate)
        startSmartlook()
    }

    /**
     * Performs only the setup, without calling start().
     */
    fun startSessionWithActivity(key: String, cellularStatus: Boolean, activity: Activity, samplingRate: Int?) {
        startSessionInternal(key, activity, cellularStatus, samplingRate)
    }

    fun logIntegers(integerArguments: List<Int>) {
        // Passes the list through unchanged; its meaning is decided by the logger.
        Logger.setLogLevels(integerArguments)
    }

    // endregion HYBRID
}
