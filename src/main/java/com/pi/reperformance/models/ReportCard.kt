/*
 * A user's summary: their rank out of a total, six run and lift results kept as optional strings,
 * and totals for reps and volume. The object is parcelled as ten values in a fixed order by
 * position.
 */
package com.pi.reperformance.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The result fields are nullable strings and are kept as given. The JSON key forty_yard_dash maps
 * to fourtyYardDash.
 */
class ReportCard(
    @SerializedName("rank_out_of") val rankOutOf: Int,
    @SerializedName("rank") val rank: Int,
    @SerializedName("mile_run") val mileRun: String?,
    @SerializedName("military_press") val militaryPress: String?,
    @SerializedName("forty_yard_dash") val fourtyYardDash: String?,
    @SerializedName("bench_press") val benchPress: String?,
    @SerializedName("deadlift") val deadlift: String?,
    @SerializedName("squat") val squat: String?,
    @SerializedName("total_reps") val totalReps: Int,
    @SerializedName("total_volume") val totalVolume: Int
) : Parcelable {

    /**
     * Reads the ten values by position, in the order writeToParcel writes them. The six strings
     * share one type, so swapping two writes would silently swap their values with no error.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt()
    )

    /**
     * flags is not used. rankOutOf and rank are written first, then the six results, then
     * totalReps and totalVolume.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(rankOutOf)
        parcel.writeInt(rank)
        parcel.writeString(mileRun)
        parcel.writeString(militaryPress)
        parcel.writeString(fourtyYardDash)
        parcel.writeString(benchPress)
        parcel.writeString(deadlift)
        parcel.writeString(squat)
        parcel.writeInt(totalReps)
        parcel.writeInt(totalVolume)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ReportCard> {
        override fun createFromParcel(parcel: Parcel): ReportCard {
            return ReportCard(parcel)
        }

        override fun newArray(size: Int): Array<ReportCard?> {
            return arrayOfNulls(size)
        }
    }
}
