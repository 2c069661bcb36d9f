/*
 * Leaderboard reply for a challenge; data is nullable, so callers must handle a missing ranking
 * list.
 */
package com.pi.reperformance.network.models.responses

import com.pi.reperformance.models.Ranking

data class GetChallengeLeaderboardResponse(
    val data: List<Ranking>?
) : BaseResponse()
