/*
 * Holds the two challenge-related achievement entries read from JSON and lets them travel as a
 * Parcelable. addNameToEach gives each entry its display string resource, and the parcel code
 * writes and reads the two entries back to back in one fixed order.
 */
package com.pi.reperformance.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.pi.reperformance.R

class ChallengeAchievement(
        @SerializedName("join_challenge_streak") val joinChallengeStreak: AchievementData,
        @SerializedName("join_challenge") val joinChallenge: AchievementData
) : Achievement(), Parcelable {

    /**
     * Returns this, so naming can be chained onto the object right after it is built.
     */
    override fun addNameToEach(): Achievement {
        joinChallengeStreak.setName(R.string.achievement_join_challenge_streak)
        joinChallenge.setName(R.string.achievement_join_challenge)
        return this
    }

    // Parcelable
    override fun describeContents(): Int = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            joinChallengeStreak.writeToParcel(parcel, 0)
            joinChallenge.writeToParcel(parcel, 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ChallengeAchievement> {
            override fun createFromParcel(parcel: Parcel) = with(parcel) {
                // Both arguments are read in sequence from the same parcel, so the streak entry
                // must come first, matching writeToParcel.
                ChallengeAchievement(
                    AchievementData.CREATOR.createFromParcel(this),
                    AchievementData.CREATOR.createFromParcel(this)
                )
            }
            override fun newArray(size: Int) = arrayOfNulls<ChallengeAchievement>(size)
        }
    }

}
