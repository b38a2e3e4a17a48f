/*
 * Decides which views are painted over in captured frames, and queues custom properties. A view is
 * hidden when it is marked sensitive or is an instance of an ignored class, unless it is marked
 * safe. The lists live in the companion, so every instance edits the same state that
 * VideoCaptureHandler reads through isHidden.
 */
package com.cyvazo.sdk.smartlook.analytics

import android.view.View
import com.cyvazo.sdk.smartlook.analytics.video.handlers.ScreenLifecycleHandler
import com.cyvazo.sdk.smartlook.upload.UploadQueue
import org.json.JSONObject
import java.util.Collections
import java.util.WeakHashMap

class SessionHandler {

    companion object {
        /**
         * Weak keys, so listing a view does not keep it alive.
         */
        private val sensitiveViews: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())
        private val safeViews: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())
        private val ignoredClasses = HashSet<Class<*>>()

        /**
         * isInstance also matches subclasses, so ignoring TextView hides a Button too.
         */
        private fun isIgnored(any: Any) = ignoredClasses.any { it.isInstance(any) }

        fun isHidden(view: View) = view !in safeViews && (view in sensitiveViews || isIgnored(view))
    }

    fun addSensitiveView(view: View) { sensitiveViews += view }
    fun removeSensitiveView(view: View) { sensitiveViews -= view }

    fun addSafeView(view: View) { safeViews += view }
    fun removeSafeView(view: View) { safeViews -= view }

    fun addIgnoredClass(clazz: Class<*>) { ignoredClasses += clazz }
    fun removeIgnoredClass(clazz: Class<*>) { ignoredClasses -= clazz }

    /** False while the current activity is of an ignored class. */
    fun canRecord() = ScreenLifecycleHandler.current.get()?.let(::isIgnored) != true

    fun setCustomProperty(key: String, property: String, value: String) =
            UploadQueue.getInstance().add("property", JSONObject().put("key", key).put("property", property).put("value", value)).startReading()
}
