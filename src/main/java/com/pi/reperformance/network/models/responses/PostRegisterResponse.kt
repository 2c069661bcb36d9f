package com.pi.reperformance.network.models.responses

import com.google.gson.annotations.SerializedName

/**
 * The new account, signed in: the same data as a login's.
 */
class PostRegisterResponse(
    @SerializedName("data")
    val response: PostLoginResponse.ResponseData
) : BaseResponse()
