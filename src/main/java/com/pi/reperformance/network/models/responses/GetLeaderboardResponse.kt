/*
 * Response whose data holds two Ranking lists, read from top_ranking and local_ranking, a total
 * count, and a Gym that may be null.
 */
package com.pi.reperformance.network.models.responses

import com.google.gson.annotations.SerializedName
import com.pi.reperformance.models.Gym
import com.pi.reperformance.models.Ranking

class GetLeaderboardResponse(val data: LeaderboardData) : BaseResponse() {
    class LeaderboardData(
        @SerializedName("top_ranking")
        val topRanking: List<Ranking>,
        @SerializedName("local_ranking")
        val localRanking: List<Ranking>,
        val total: Int,
        val gym: Gym?
    )
}
