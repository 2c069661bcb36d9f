/*
 * Request body holding one email, written under the JSON key "email".
 */
package com.pi.reperformance.network.models.requests

class ForgotPasswordRequest(val email: String) : BaseRequest()
