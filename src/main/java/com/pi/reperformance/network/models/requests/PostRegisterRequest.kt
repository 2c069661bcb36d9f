/*
 * Request body for a new account: the names under snake_case keys, email and password as named.
 */
package com.pi.reperformance.network.models.requests

import com.google.gson.annotations.SerializedName

class PostRegisterRequest(
    @SerializedName("first_name")
    val firstName: String,
    @SerializedName("last_name")
    val lastName: String,
    val email: String,
    val password: String
) : BaseRequest()
