// Stand-in for the maker's com.pi.general library (not served).
package com.pi.general.images

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader

/**
 * A copy of this bitmap whose edges fade to black.
 */
fun Bitmap.addVignette(): Bitmap {
    val result = copy(Bitmap.Config.ARGB_8888, true)
    val radius = maxOf(width, height) * 0.75f
    val paint = Paint().apply {
        shader = RadialGradient(width / 2f, height / 2f, radius,
            intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, Color.BLACK), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
    }
    Canvas(result).drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    return result
}
