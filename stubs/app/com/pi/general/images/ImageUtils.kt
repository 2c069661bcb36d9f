// Stand-in for the maker's com.pi.general library (not served): bitmap helpers.
package com.pi.general.images

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

object ImageUtils {
    /** overlay drawn over base from its top left corner, in one bitmap of base's size. */
    fun combineBitmaps(base: Bitmap, overlay: Bitmap): Bitmap {
        val combined = base.copy(Bitmap.Config.ARGB_8888, true)
        Canvas(combined).drawBitmap(overlay, 0f, 0f, null)
        return combined
    }

    /** The bitmap saved as a PNG in the cache, as a content Uri of the app's file provider. */
    fun getBitmapUriForShare(context: Context, bitmap: Bitmap): Uri {
        val file = File(context.cacheDir, "share.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }
}
