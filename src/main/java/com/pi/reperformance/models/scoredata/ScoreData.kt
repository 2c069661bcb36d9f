/*
 * Bundles a user's best attempts for every test into one Parcelable. Writing delegates to each
 * exercise's own writeToParcel, and reading calls each matching CREATOR in the same fixed order.
 * The Parcel therefore carries no field names or lengths, only position.
 */
package com.pi.reperformance.models.scoredata

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * A class for storing the user's max scores for each test type.
 */
class ScoreData (
        var squat: WeightliftingScores,
        var deadlift: WeightliftingScores,
        @SerializedName("military_press") var militaryPress: WeightliftingScores,
        @SerializedName("bench_press") var benchPress: WeightliftingScores,
        @SerializedName("mile_run") var mileRun: MileRunScores,
        @SerializedName("forty_yard_dash") var fortyYardDash: DashScores
) : Parcelable {
    override fun describeContents() = 0

    /**
     * None of these six fields is nullable, so no presence marker is written here; each child
     * writes its own markers for its inner Scores.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        squat.writeToParcel(dest, 0)
        deadlift.writeToParcel(dest, 0)
        militaryPress.writeToParcel(dest, 0)
        benchPress.writeToParcel(dest, 0)
        mileRun.writeToParcel(dest, 0)
        fortyYardDash.writeToParcel(dest, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ScoreData> = object : Parcelable.Creator<ScoreData> {
            override fun createFromParcel(source: Parcel) : ScoreData {
                // The four WeightliftingScores reads fill squat, deadlift, military press and
                // bench press purely by position, so this sequence must mirror writeToParcel
                // exactly.
                return ScoreData(
                        WeightliftingScores.CREATOR.createFromParcel(source),
                        WeightliftingScores.CREATOR.createFromParcel(source),
                        WeightliftingScores.CREATOR.createFromParcel(source),
                        WeightliftingScores.CREATOR.createFromParcel(source),
                        MileRunScores.CREATOR.createFromParcel(source),
                        DashScores.CREATOR.createFromParcel(source)
                )
            }
            override fun newArray(size: Int) = arrayOfNulls<ScoreData>(size)
        }
    }
}
