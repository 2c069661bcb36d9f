/*
 * Login response inside the JSON "data" object: a non-null token plus a user id and names that may
 * be null; PostRegisterResponse reuses this shape.
 */
package com.pi.reperformance.network.models.responses

import com.google.gson.annotations.SerializedName

class PostLoginResponse(
    @JvmField
    @SerializedName("data")
    val response: ResponseData
) : BaseResponse() {
    class ResponseData(
        @JvmField
        val token: String,
        @JvmField
        @SerializedName("user_id")
        val userId: String?,
        @JvmField
        @SerializedName("first_name")
        val firstName: String?,
        @JvmField
        @SerializedName("last_name")
        val lastName: String?
    )
}
