// Stand-in for the maker's com.pi.general library (not served): view helpers.
package com.pi.general

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.pi.general.animation.AnimateViewVisibility

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.toggleVisibility(visible: Boolean) = if (visible) show() else hide()

fun View.animateVisible() = AnimateViewVisibility.animateViewVisible(this)

fun View.animateGone() = AnimateViewVisibility.animateViewGone(this)

/** What the view shows now, drawn into a new bitmap of its size. */
fun View.getBitmapFromView(): Bitmap {
    val bitmap = Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))
    return bitmap
}
