/*
 * Holds four optional, read-only attempts for one lift (stamina, endurance, strength, power) and
 * parcels them so a ScoreData can carry one instance per lift.
 */
package com.pi.reperformance.models.scoredata

import android.os.Parcel
import android.os.Parcelable

class WeightliftingScores (
        val stamina: Score?,
        val endurance: Score?,
        val strength: Score?,
        val power: Score?
) : ExerciseScores(), Parcelable {
    override fun describeContents() = 0

    /**
     * A 0 or 1 marker precedes each slot, so a null Score costs one int; with only strength set,
     * the output is 0, 0, 1, strength's fields, 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        stamina?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)

        endurance?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)

        strength?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)

        power?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WeightliftingScores> = object : Parcelable.Creator<WeightliftingScores> {
            override fun createFromParcel(source: Parcel) : WeightliftingScores {
                // Each readInt consumes one marker and, when nonzero, Score.CREATOR reads exactly
                // the fields Score wrote, leaving the Parcel positioned at the next marker.
                return WeightliftingScores(
                        if (source.readInt() != 0) Score.CREATOR.createFromParcel(source) else null,
                        if (source.readInt() != 0) Score.CREATOR.createFromParcel(source) else null,
                        if (source.readInt() != 0) Score.CREATOR.createFromParcel(source) else null,
                        if (source.readInt() != 0) Score.CREATOR.createFromParcel(source) else null
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<WeightliftingScores>(size)
        }
    }
}
