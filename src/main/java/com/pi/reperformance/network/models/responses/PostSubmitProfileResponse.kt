/*
 * Response carrying nothing beyond the message inherited from BaseResponse.
 */
package com.pi.reperformance.network.models.responses

class PostSubmitProfileResponse : BaseResponse()
