/*
 * Starts and pauses frame capture by setting the recording flag that the capture loop reads.
 */
package com.cyvazo.sdk.smartlook

import com.cyvazo.sdk.smartlook.analytics.video.handlers.ScreenLifecycleHandler

object Smartlook : SmartlookBase() {

    fun start() = ScreenLifecycleHandler.recording.set(true)

    fun pause() = ScreenLifecycleHandler.recording.set(false)
}
