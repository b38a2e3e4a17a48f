/*
 * Renders the activity's decor view into a bitmap and paints over the hidden views. It then queues
 * the frame as a Base64 JPEG at quality 80, with the activity class name and size, and starts a
 * read.
 */
package com.cyvazo.sdk.smartlook.analytics.video.handlers

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import com.cyvazo.sdk.smartlook.analytics.SessionHandler
import com.cyvazo.sdk.smartlook.analytics.video.overlay.Overlay
import com.cyvazo.sdk.smartlook.upload.UploadQueue
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Base64

class VideoCaptureHandler {

    fun capture(activity: Activity) {
        val root = activity.window.decorView
        // Before layout the size is zero, and a bitmap cannot be created with zero width or
        // height.
        if (root.width == 0 || root.height == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        cover(canvas, root)
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        UploadQueue.getInstance().add("frame", JSONObject().put("activity", activity.javaClass.name).put("width", root.width)
                .put("height", root.height).put("image", Base64.getEncoder().encodeToString(jpeg))).startReading()
    }

    private fun cover(canvas: Canvas, view: View) {
        // A hidden view is covered whole and its children are not visited. Otherwise a group is
        // walked child by child.
        if (SessionHandler.isHidden(view)) Overlay.cover(canvas, view)
        else if (view is ViewGroup) for (i in 0 until view.childCount) cover(canvas, view.getChildAt(i))
    }
}
