/*
 * Reply carrying a profile image URL, read from the image key nested under data.
 */
package com.pi.reperformance.network.models.responses

import com.google.gson.annotations.SerializedName

class GetProfileImageResponse(
    @SerializedName("data")
    val data: Data
) {
    class Data(
        @SerializedName("image")
        val imageUrl: String
    )
}
