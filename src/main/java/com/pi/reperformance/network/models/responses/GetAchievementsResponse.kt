/*
 * Response whose JSON "data" object is read straight into an Achievements value.
 */
package com.pi.reperformance.network.models.responses

import com.google.gson.annotations.SerializedName
import com.pi.reperformance.models.Achievements

class GetAchievementsResponse(
    @SerializedName("data")
    val achievements: Achievements
) : BaseResponse()
