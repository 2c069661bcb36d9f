/*
 * Request body with a Facebook user id and access token, both written under snake_case JSON keys.
 */
package com.pi.reperformance.network.models.requests

import com.google.gson.annotations.SerializedName

class PostFacebookLoginRequest(
    @SerializedName("facebook_user_id")
    val facebookUserId: String,
    @SerializedName("facebook_access_token")
    val facebookAccessToken: String
) : BaseRequest()
