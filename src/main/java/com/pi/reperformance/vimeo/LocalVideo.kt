package com.pi.reperformance.vimeo

import android.net.Uri

/**
 * A video on this device, to be uploaded.
 */
class LocalVideo(val uri: Uri)
