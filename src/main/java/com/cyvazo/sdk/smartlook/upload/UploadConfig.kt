/*
 * The environment is read on every request, so reassigning it takes effect at once.
 */
package com.cyvazo.sdk.smartlook.upload

import com.cyvazo.sdk.smartlook.config.Environment

object UploadConfig {

    var environment = Environment(0)
}
