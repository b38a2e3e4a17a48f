/*
 * Records the lifecycle of named analytics events in memory and queues them only on flushEvents.
 * Starting an event copies the global properties and puts its own over them, and set calls edit
 * that running copy. finish removes the event, adds its end properties and records a last snapshot
 * with the time since start.
 */
package com.cyvazo.sdk.smartlook.analytics.event

import android.os.Bundle
import com.cyvazo.sdk.smartlook.upload.UploadQueue
import com.cyvazo.sdk.smartlook.util.BundleUtil
import org.json.JSONObject
import java.util.UUID

class TrackingHandler {

    private class Event(val id: String, val start: Long, val properties: JSONObject)

    /**
     * One running event per name: starting a name again drops the earlier one without any end
     * record.
     */
    private val running = HashMap<String, Event>()
    private val records = ArrayList<JSONObject>()
    private val global = JSONObject()

    /**
     * Copies top-level keys only, so nested objects stay shared. A null other changes nothing.
     */
    private fun JSONObject.merge(other: JSONObject?) = apply { other?.keys()?.forEach { put(it, other.get(it)) } }

    /**
     * The snapshot is taken now, so later setEventJson calls do not show up in the started record.
     */
    private fun record(name: String, event: Event, state: String) = JSONObject().put("id", event.id).put("name", name)
            .put("state", state).put("properties", JSONObject().merge(event.properties)).also { records += it }

    /** Starts event name, replacing a running one, with the global properties and these over them. */
    fun getEventIdWithProperties(name: String, properties: JSONObject?): String {
        val event = Event(UUID.randomUUID().toString(), System.currentTimeMillis(), JSONObject().merge(global).merge(properties))
        running[name] = event
        return record(name, event, "started").getString("id")
    }

    fun getEventId(name: String) = getEventIdWithProperties(name, null)
    fun getEventIdWithBundle(name: String, bundle: Bundle?) = getEventIdWithProperties(name, BundleUtil.toJson(bundle))

    fun trackEvent(name: String) { getEventId(name) }
    fun trackEventWithBundle(name: String, bundle: Bundle?) { getEventIdWithBundle(name, bundle) }
    fun trackEventWithProperties(name: String, properties: JSONObject) { getEventIdWithProperties(name, properties) }

    fun setEventJson(name: String, property: String, value: Any) { running[name]?.properties?.put(property, value) }
    fun setEventBundle(name: String, property: String, bundle: Bundle?) = setEventJson(name, property, BundleUtil.toJson(bundle))
    fun setEventProperty(name: String, property: String) = setEventJson(name, property, true)

    fun endEvent(name: String) = finish(name, "ended", null)
    fun cancelEvent(name: String) = finish(name, "cancelled", null)
    fun cancelEventWithBundle(name: String, bundle: Bundle?) = finish(name, "cancelled", BundleUtil.toJson(bundle))
    fun cancelEventWithProperties(name: String, properties: JSONObject) = finish(name, "cancelled", properties)

    private fun finish(name: String, state: String, properties: JSONObject?) {
        // Names that are not running return here, so ending an event twice records it only once.
        val event = running.remove(name) ?: return
        event.properties.merge(properties)
        // duration is put on the snapshot after it is listed, so only ended and cancelled records
        // carry it.
        record(name, event, state).put("duration", System.currentTimeMillis() - event.start)
    }

    /**
     * With replace false an existing key is kept: tracking plan=pro, then plan=free, leaves pro.
     * Running events keep the globals they started with.
     */
    fun trackJson(properties: JSONObject, replace: Boolean) =
            properties.keys().forEach { if (replace || !global.has(it)) global.put(it, properties.get(it)) }

    fun flushEvents() {
        records.forEach { UploadQueue.getInstance().add("event", it) }
        records.clear()
        UploadQueue.getInstance().startReading()
    }
}
