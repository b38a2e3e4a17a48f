/*
 * Paints covers over hidden views on captured frames. cover uses the view's global visible rect,
 * which is in window coordinates and so lines up with the decor view's canvas.
 */
package com.cyvazo.sdk.smartlook.analytics.video.overlay

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.support.annotation.ColorInt
import android.view.View

object Overlay {

    /**
     * Black until setColor runs. The new colour then applies to every later cover.
     */
    private val paint = Paint().apply { color = Color.BLACK }

    fun setColor(@ColorInt color: Int) {
        paint.color = color
    }

    /** Fills the view's visible place in its window on a canvas of that window. */
    fun cover(canvas: Canvas, view: View) = canvas.drawRect(Rect().also { view.getGlobalVisibleRect(it) }, paint)
}
