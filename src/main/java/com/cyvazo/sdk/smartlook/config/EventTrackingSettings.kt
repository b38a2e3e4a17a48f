/*
 * Holds the api flag, which UploadQueue requires before it posts the tracked event.
 */
package com.cyvazo.sdk.smartlook.config

class EventTrackingSettings(val api: Boolean)
