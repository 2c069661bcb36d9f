/*
 * Holds up to three optional mile run attempts (outdoor, treadmill, track running) and flattens
 * them into a Parcel so Android can pass them between components.
 */
package com.pi.reperformance.models.scoredata

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class MileRunScores(
        var outdoor: Score?,
        var treadmill: Score?,
        @SerializedName("track_running") var trackRunning: Score?
) : ExerciseScores(), Parcelable {
    override fun describeContents() = 0

    /**
     * Each slot writes marker 1 plus the Score's fields, or marker 0 alone when null; with only
     * treadmill set, the output is 0, 1, treadmill's fields, 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        outdoor?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)

        treadmill?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)

        trackRunning?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?:dest.writeInt(0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MileRunScores> = object : Parcelable.Creator<MileRunScores> {
            override fun createFromParcel(source: Parcel) : MileRunScores {
                // Reads three markers in constructor argument order, so reordering either the
                // writes or these parameters would hand a Score to the wrong slot.
                return MileRunScores(
                        if (source.readInt() != 0) Score.CREATOR.createFromParcel(source) else null,
                        if (source.readInt() != 0) Score.CREATOR.createFromParcel(source) else null,
                        if (source.readInt() != 0) Score.CREATOR.createFromParcel(source) else null
                )
            }
            override fun newArray(size: Int) = arrayOfNulls<MileRunScores>(size)
        }
    }
}
