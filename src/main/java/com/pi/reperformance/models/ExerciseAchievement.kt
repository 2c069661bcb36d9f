/*
 * Holds three achievement records read from the JSON keys submission, video and personal_best,
 * gives each one a string resource label, and carries them through an Android Parcel. The three
 * records are always written and read in the same order: submission, video, personalBest. Each
 * record writes and reads its own data through AchievementData's parcel methods.
 */
package com.pi.reperformance.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.pi.reperformance.R

class ExerciseAchievement (
    @SerializedName("submission") val submission: AchievementData,
    @SerializedName("video") val video: AchievementData,
    @SerializedName("personal_best") val personalBest: AchievementData
) : Achievement(), Parcelable {
    /**
     * Gives each record its own string resource id, then returns the same instance so the call can
     * be chained.
     */
    override fun addNameToEach(): ExerciseAchievement {
        submission.setName(R.string.achievement_submission)
        video.setName(R.string.achievement_video)
        personalBest.setName(R.string.achievement_personal_best)

        return this
    }

    /**
     * Reads the records in the order writeToParcel wrote them. If either side is reordered, the
     * fields are swapped on restore.
     */
    constructor(parcel: Parcel) : this(
        AchievementData.createFromParcel(parcel),
        AchievementData.createFromParcel(parcel),
        AchievementData.createFromParcel(parcel)
    ) {
    }

    /**
     * The incoming flags are ignored, and each record is written with 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        submission.writeToParcel(parcel, 0)
        video.writeToParcel(parcel, 0)
        personalBest.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ExerciseAchievement> {
        override fun createFromParcel(parcel: Parcel): ExerciseAchievement {
            return ExerciseAchievement(parcel)
        }

        override fun newArray(size: Int): Array<ExerciseAchievement?> {
            return arrayOfNulls(size)
        }
    }
}
