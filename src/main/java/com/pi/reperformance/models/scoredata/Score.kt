package com.pi.reperformance.models.scoredata

import android.os.Parcel
import android.os.Parcelable

import org.joda.time.DateTime

/**
 * A class for the data associated with a single documented attempt at some test.
 *
 * @property date               the date this attempt was made
 * @property score              the score recorded for this attempt
 * @property video              if there is a video, its upload state
 * @property volume             if there is user-documented volume
 * @property weight             if there is user-documented weight, the weight used
 */
class Score(
        var date: DateTime,
        var score: Long,
        var video: VideoUploadState?,
        var volume: Int?,
        var weight: Int?
) : Parcelable {
    override fun describeContents() = 0

    /**
     * The layout is date, score, then video, volume and weight. Each of the last three is a 1/0
     * flag, with the value only when the flag is 1, and createFromParcel reads the same sequence.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Stored as a Serializable and cast back to DateTime on read.
        dest.writeSerializable(date)
        dest.writeLong(score)

        video?.let{
            dest.writeInt(1)
            dest.writeString(it.name) // When unparcelled, will be correctly deserialized
        } ?: dest.writeInt(0)

        volume?.let {
            dest.writeInt(1)
            dest.writeInt(it)
        } ?: dest.writeInt(0)

        weight?.let{
            dest.writeInt(1)
            dest.writeInt(it)
        } ?: dest.writeInt(0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Score> = object : Parcelable.Creator<Score> {
            override fun createFromParcel(source: Parcel) : Score {
                // VideoUploadState.valueOf throws for a name that matches no constant, so the
                // written enum name must still exist when read.
                return Score(
                        source.readSerializable() as DateTime,
                        source.readLong(),
                        if (source.readInt() != 0) VideoUploadState.valueOf(source.readString()!!) else null,
                        if (source.readInt() != 0) source.readInt() else null,
                        if (source.readInt() != 0) source.readInt() else null
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<Score>(size)
        }
    }
}
