/*
 * Wraps a single achievement record from the JSON key daily_visit. It labels the record with a
 * string resource and parcels it by delegating to AchievementData.
 */
package com.pi.reperformance.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.pi.reperformance.R

class LoyaltyAchievement(
    @SerializedName("daily_visit") val dailyVisit: AchievementData
) : Achievement(), Parcelable {

    /**
     * Unlike ExerciseAchievement, this returns itself typed as the base Achievement, so callers
     * lose the concrete type.
     */
    override fun addNameToEach(): Achievement {
        dailyVisit.setName(R.string.achievement_daily_visit)
        return this
    }

    /**
     * Reads back the one record that writeToParcel wrote.
     */
    constructor(parcel: Parcel) : this(
        AchievementData.createFromParcel(parcel)
    ) {}

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        dailyVisit.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LoyaltyAchievement> {
        override fun createFromParcel(parcel: Parcel): LoyaltyAchievement {
            return LoyaltyAchievement(parcel)
        }

        override fun newArray(size: Int): Array<LoyaltyAchievement?> {
            return arrayOfNulls(size)
        }
    }

}
