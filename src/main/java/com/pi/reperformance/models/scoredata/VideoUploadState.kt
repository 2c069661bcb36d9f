/*
 * Gson reads each lowercase status name in the JSON as one of four constants, and each constant
 * carries the drawable that shows that status.
 */
package com.pi.reperformance.models.scoredata

import androidx.annotation.DrawableRes
import com.google.gson.annotations.SerializedName
import com.pi.reperformance.R

/**
 * Where a score's video stands in review.
 */
enum class VideoUploadState(@DrawableRes val iconRes: Int) {
    @SerializedName("none")
    NONE(R.drawable.ic_video_none),

    @SerializedName("pending")
    PENDING(R.drawable.ic_video_pending),

    @SerializedName("approved")
    APPROVED(R.drawable.ic_video_approved),

    @SerializedName("declined")
    DECLINED(R.drawable.ic_declined)
}
