/*
 * Carries the two optional forty yard dash attempts through an Android Parcel. Each slot is
 * written as an int marker: 1 followed by the Score's own fields, or 0 alone when null. CREATOR
 * reads those markers back in the same order.
 */
package com.pi.reperformance.models.scoredata

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * A collection of the scores for the forty yard dash test.
 */
class DashScores (
        @SerializedName("self_timed") var selfTimed: Score?,
        @SerializedName("cued_time") var cuedTime: Score?
) : ExerciseScores(), Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        selfTimed?.let{
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)

        cuedTime?.let{
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DashScores> = object : Parcelable.Creator<DashScores> {
            override fun createFromParcel(source: Parcel) : DashScores {
                // Arguments are evaluated left to right, so the first marker read belongs to
                // selfTimed and the second to cuedTime, matching writeToParcel.
                return DashScores(
                        if (source.readInt() != 0) Score.CREATOR.createFromParcel(source) else null,
                        if (source.readInt() != 0) Score.CREATOR.createFromParcel(source) else null
                )
            }
            override fun newArray(size: Int) = arrayOfNulls<DashScores>(size)
        }
    }
}
