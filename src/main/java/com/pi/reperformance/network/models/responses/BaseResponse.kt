package com.pi.reperformance.network.models.responses

/**
 * Every answer may carry a message for the user; it is empty when the server sends none.
 */
open class BaseResponse {
    @JvmField
    val message: String = ""
}
