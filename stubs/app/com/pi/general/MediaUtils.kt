// Stand-in for the maker's com.pi.general library (not served): choosing a photo, sharing.
package com.pi.general

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

object CaptureMediaUtils {
    /** A chooser between the camera, which writes into file, and the gallery. */
    fun getImageChooserIntent(chooserTitle: String, context: Context, file: File, authority: String): Intent {
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, authority, file))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val gallery = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        return Intent.createChooser(gallery, chooserTitle).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
    }

    /**
     * Hands the chosen photo on: a gallery pick's Uri to onGallery, a photo the camera wrote into
     * file to onCamera. False when neither came back.
     */
    fun onChooseMediaResult(data: Intent?, file: File, onCamera: () -> Unit, onGallery: (Uri) -> Unit): Boolean {
        val picked = data?.data
        return when {
            picked != null -> true.also { onGallery(picked) }
            file.exists() && file.length() > 0 -> true.also { onCamera() }
            else -> false
        }
    }
}

object IntentUtils {
    fun shareImageAndText(context: Context, uri: Uri, title: String, message: String) {
        val share = Intent(Intent.ACTION_SEND)
            .setType("image/*")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, message)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(share, title))
    }

    @JvmStatic
    fun getShareVideoIntent(context: Context, uri: Uri, message: String, chooserTitle: String): Intent {
        val share = Intent(Intent.ACTION_SEND)
            .setType("video/*")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, message)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(share, chooserTitle)
    }
}
