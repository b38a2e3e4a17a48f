/*
 * The default list allows level 0 only. Upload and settings failures log at level 1, so they show
 * only once 1 is listed or debug mode is on.
 */
package com.cyvazo.sdk.smartlook.util

import android.util.Log

/** Writes the levels set by setLogLevels, or every level while debug mode is on. */
object Logger {

    private var levels = listOf(0)

    fun setLogLevels(levels: List<Int>) {
        this.levels = levels
    }

    fun d(level: Int, tag: String, message: String) {
        if (level in levels || Preferences.isDebugMode()) Log.d(tag, message)
    }
}
