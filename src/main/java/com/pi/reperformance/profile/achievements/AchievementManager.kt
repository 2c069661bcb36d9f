/*
 * Fetches achievements for the current user or for a given athlete. Both paths go through one
 * shared step that unwraps the response and adds names, icons and per-item names before emitting.
 */
package com.pi.reperformance.profile.achievements

import com.pi.reperformance.models.Achievements
import com.pi.reperformance.network.NetworkManager
import com.pi.reperformance.network.models.responses.GetAchievementsResponse

import io.reactivex.Single

object AchievementManager {

    fun getUserAchievements(): Single<Achievements> {

        return NetworkManager.API.getUserAchievements()
                .mapAddData()
    }

    fun getAthleteAchievements(athleteId: String): Single<Achievements> {

        return NetworkManager.API.getAthleteAchievements(athleteId)
                .mapAddData()
    }

    /**
     * The results of the add calls are discarded and the same object is emitted. An exception
     * thrown by any of them becomes an error in the returned Single.
     */
    private fun Single<GetAchievementsResponse>.mapAddData(): Single<Achievements> {

        return map { it.achievements }
                .map {

                    it.addNames()
                    it.addIcons()
                    it.addNameToAchievementData()

                    it
                }
    }
}
