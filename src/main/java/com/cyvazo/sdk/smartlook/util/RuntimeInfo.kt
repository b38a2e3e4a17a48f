/*
 * Collects the device model, SDK level, package name and version name into JSON suited to
 * Preferences.saveRuntimeInfo.
 */
package com.cyvazo.sdk.smartlook.util

import android.os.Build
import org.json.JSONObject

object RuntimeInfo {

    fun collect(): JSONObject = application().let {
        JSONObject().put("model", Build.MODEL).put("sdk", Build.VERSION.SDK_INT).put("package", it.packageName)
                .put("version", it.packageManager.getPackageInfo(it.packageName, 0).versionName)
    }
}
