/*
 * Turns a Bundle into JSON for event properties, recursing into nested bundles.
 */
package com.cyvazo.sdk.smartlook.util

import android.os.Bundle
import org.json.JSONObject

object BundleUtil {

    /** A nested Bundle becomes a nested object; null gives an empty object. */
    fun toJson(bundle: Bundle?): JSONObject = JSONObject().apply {
        bundle?.keySet()?.forEach { key ->
            @Suppress("DEPRECATION")
            val value = bundle.get(key)
            // wrap turns arrays and collections into JSON arrays and maps into objects.
            put(key, if (value is Bundle) toJson(value) else JSONObject.wrap(value))
        }
    }
}
