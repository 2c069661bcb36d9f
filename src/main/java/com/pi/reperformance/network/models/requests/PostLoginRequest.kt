/*
 * Request body of a username and password, under those same JSON keys.
 */
package com.pi.reperformance.network.models.requests

class PostLoginRequest(
    val username: String,
    val password: String
) : BaseRequest()
