/*
 * Holds the capture rate that ScreenLifecycleHandler reads at every tick. setSamplingRate(0) gives
 * 2 fps, and a rate of 4 gives 250 ms ticks.
 */
package com.cyvazo.sdk.smartlook.analytics.video.sampling

object SamplingConfig {

    /** Frames per second of the screen capture. */
    var fps = 2

    /** Null, or a rate below 1, sets the default. */
    fun setSamplingRate(samplingRate: Int?) {
        fps = if (samplingRate == null || samplingRate < 1) 2 else samplingRate
    }
}
