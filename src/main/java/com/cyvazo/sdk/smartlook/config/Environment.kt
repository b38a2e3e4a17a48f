/*
 * url is recomputed on each access, so a system property set later applies at the next request.
 * Any id other than 1 uses the first default.
 */
package com.cyvazo.sdk.smartlook.config

/** Upload server 0 (production) or 1 (beta); system property cyvazo.url.<id> overrides its URL. */
class Environment(val id: Int) {

    val url
        get() = System.getProperty("cyvazo.url.$id") ?: if (id == 1) "https://beta.upload.cyvazo.com" else "https://upload.cyvazo.com"
}
