/*
 * Response carrying a credit count and its dollar value, both inside the JSON "data" object and
 * readable from Java as plain fields.
 */
package com.pi.reperformance.network.models.responses

import com.google.gson.annotations.SerializedName

class GetCreditsResponse(
    @JvmField
    @SerializedName("data")
    val data: Data
) : BaseResponse() {
    class Data(
        @JvmField
        val credits: Int,
        /**
         * What the credits are worth in dollars.
         */
        @JvmField
        val dollars: Double
    )
}
