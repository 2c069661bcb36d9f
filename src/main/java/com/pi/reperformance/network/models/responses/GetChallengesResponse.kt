/*
 * Reply listing challenges; data is non-null in Kotlin, yet Gson can leave it null.
 */
package com.pi.reperformance.network.models.responses

import com.pi.reperformance.models.Challenge

data class GetChallengesResponse(
    val data: List<Challenge>
) : BaseResponse()
