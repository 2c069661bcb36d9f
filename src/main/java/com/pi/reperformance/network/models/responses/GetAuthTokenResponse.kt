/*
 * Parses the auth token reply, where the token string sits inside a data object that Gson maps to
 * authToken.
 */
package com.pi.reperformance.network.models.responses

import com.google.gson.annotations.SerializedName

data class GetAuthTokenResponse(
    @SerializedName("data")
    val authToken: AuthToken
) : BaseResponse() {
    data class AuthToken(
        val token: String
    )
}
