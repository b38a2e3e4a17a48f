package com.cyvazo.sdk.smartlook.util

import android.app.Application

/** The host's Application, looked up on each call and never kept. */
fun application(): Application =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
