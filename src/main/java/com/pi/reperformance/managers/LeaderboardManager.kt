/*
 * Fetches one leaderboard through the API and unwraps the response to its data.
 */
package com.pi.reperformance.managers

import com.pi.reperformance.models.Exercise
import com.pi.reperformance.models.LeaderboardType
import com.pi.reperformance.models.TestFormat
import com.pi.reperformance.network.NetworkManager
import com.pi.reperformance.network.models.requests.GetLeaderboardRequest
import com.pi.reperformance.network.models.responses.GetLeaderboardResponse
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * The request runs on the io scheduler, and the caller chooses where results are observed. A null
 * exercise or format goes into the request as it is.
 */
object LeaderboardManager {
    /**
     * The rankings of a group, optionally among the user's age only and for one exercise and
     * format.
     */
    fun getLeaderboard(
        type: LeaderboardType,
        filterByAge: Boolean,
        exercise: Exercise?,
        testFormat: TestFormat?
    ): Single<GetLeaderboardResponse.LeaderboardData> =
        NetworkManager.API.getLeaderboard(GetLeaderboardRequest(type, filterByAge, exercise, testFormat))
            .subscribeOn(Schedulers.io())
            .map { it.data }
}
