/*
 * Models a challenge as Gson reads it from JSON and as it is passed between Android components as
 * a Parcelable. Raw start and end times are moved into the device time zone before they are
 * formatted into date spans or turned into clamped day counts. Gyms are ranked by their total
 * reps. writeToParcel and CREATOR work as a pair: every field is written and read in one fixed
 * order, and nullable fields are preceded by a 1/0 presence marker, so a change to one side must
 * be mirrored in the other.
 */
package com.pi.reperformance.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.pi.reperformance.R
import com.pi.reperformance.utils.daysBetween
import kotlinx.android.parcel.Parcelize
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

data class Challenge(
        val id: Long,
        val complete: Boolean,
        val name: String,
        val subtitle: String,
        val description: String,
        val reps: Int,
        val exercise: Exercise,
        val type: Type,
        val rule: Rule,
        val format: TestFormat?,
        val gyms: List<Gym>?,
        @SerializedName("image_url") val imageUrl: String,
        @SerializedName("has_joined") var hasJoined: Boolean,
        @SerializedName("joined_no") var numJoined: Int,
        @SerializedName("start_date") val _startDate: DateTime?,
        @SerializedName("end_date") val _endDate: DateTime?
) : Parcelable {

    /**
     * This and endDate express the raw time in the device's default zone, so the month, year and
     * minute checks below use local values; a null raw value stays null.
     */
    val startDate
        get() = _startDate?.withZone(DateTimeZone.getDefault())

    val endDate
        get() = _endDate?.withZone(DateTimeZone.getDefault())

    val isGymChallenge: Boolean
        get() = type == Type.GYM

    fun getGymsWithRanking(): List<Pair<Int, Gym>> {
        // Ranks start at 1 and the sort is stable, so gyms with equal reps keep their list order
        // but still get distinct ranks, e.g. reps 50, 80, 80 give ranks 1 and 2 to the two 80s in
        // list order and 3 to the 50; null gyms give an empty list.
        return gyms?.sortedByDescending {
            it.totalReps
        }?.mapIndexed { index, gym -> Pair(index + 1, gym) } ?: emptyList()
    }

    fun getDatespan(context: Context): String? {
        val startStr = startDate?.toString("MMM d")
        // Within the same month of the same year only the day is shown for the end, e.g. "Mar 3"
        // and "10".
        val endStr = endDate.let {
            if (startDate?.monthOfYear == it?.monthOfYear && startDate?.year == it?.year)
                it?.toString("d")
            else
                it?.toString("MMM d")
        }
        // Missing either date yields null rather than a half-filled span.
        return if (startStr != null && endStr != null)
            context.getString(R.string.challenges_dates, startStr, endStr)
        else null
    }

    fun getDatespanWithTime(context: Context): String? {
        val start = startDate
        val end = endDate
        if (start != null && end != null) {
            // A time on the hour drops the minutes, e.g. "Mar 3 at 9AM" versus "Mar 3 at 9:30AM",
            // and the marker is lowercased below to "9am" or "9:30am".
            val startDisplay =
                if (start.minuteOfHour > 0) start.toString("MMM d 'at' h:mma")
                else start.toString("MMM d 'at' ha")
            val endDisplay =
                if (end.minuteOfHour > 0) end.toString("MMM d 'at' h:mma")
                else end.toString("MMM d 'at' ha")

            return context.getString(
                R.string.challenges_dates,
                startDisplay.replace("AM", "am").replace("PM", "pm"),
                endDisplay.replace("AM", "am").replace("PM", "pm")
            )
        }
        return null
    }

    fun getNumDaysLeft(date: DateTime = DateTime.now()): Int {
        // A missing end date counts as 0, and a negative count, as for an end date already passed,
        // is clamped to 0.
        val days = (endDate?.let { date.daysBetween(it) } ?: 0)
        return if (days > 0) days else 0
    }

    fun getNumDaysBefore(date: DateTime = DateTime.now()): Int {
        // Same null and negative clamping as getNumDaysLeft, measured to the start date instead.
        val days = (startDate?.let { date.daysBetween(it) } ?: 0)
        return if (days > 0) days else 0
    }

    fun getNumJoinedStr(): String {
        // Integer division truncates, so 1999 shows as "1K", while 999 stays "999".
        return if (numJoined < 1000) numJoined.toString()
        else (numJoined / 1000).toString() + "K"
    }

    // Parcelable
    override fun describeContents(): Int = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            // The order of writes here must match the reads in CREATOR exactly; booleans go as 1/0
            // ints and enums by their constant name.
            writeLong(id)
            writeInt(if (complete) 1 else 0)
            writeString(name)
            writeString(subtitle)
            writeString(description)
            writeInt(reps)
            writeString(exercise.name)
            writeString(type.name)
            writeString(rule.name)
            if (format != null) {
                writeInt(1)
                writeString(format.name)
            }
            else writeInt(0)
            if (gyms != null) {
                writeInt(1)
                writeInt(gyms.size)
                // The Parcelize-generated code writes each gym as name, id, totalReps, the order
                // CREATOR relies on.
                gyms.forEach {
                    it.writeToParcel(parcel, 0)
                }
            }
            else writeInt(0)
            writeString(imageUrl)
            writeInt(if (hasJoined) 1 else 0)
            writeInt(numJoined)
            // Joda DateTime is Serializable, so the raw unzoned values are written, nulls
            // included.
            writeSerializable(_startDate)
            writeSerializable(_endDate)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Challenge> {
            override fun createFromParcel(parcel: Parcel) = with(parcel) {
                // valueOf throws if the parcel holds an enum name with no matching constant; the
                // presence markers decide whether format and gyms are read at all.
                Challenge(
                    readLong(),
                    readInt() != 0,
                    readString()!!,
                    readString()!!,
                    readString()!!,
                    readInt(),
                    Exercise.valueOf(readString()!!),
                    Type.valueOf(readString()!!),
                    Rule.valueOf(readString()!!),
                    if (readInt() != 0) TestFormat.valueOf(readString()!!) else null,
                    if (readInt() != 0) MutableList(readInt()) {
                        // The count read just before sizes the list, and each gym is rebuilt field
                        // by field in the order its Parcelize code wrote them.
                        Gym(readString()!!, readLong(), readInt())
                    } else null,
                    readString()!!,
                    readInt() != 0,
                    readInt(),
                    readSerializable() as DateTime?,
                    readSerializable() as DateTime?
                )
            }
            override fun newArray(size: Int) = arrayOfNulls<Challenge>(size)
        }
    }

    @Parcelize
    data class Gym(
            val name: String,
            val id: Long,
            @SerializedName("total_reps") val totalReps: Int
    ) : Parcelable

    /**
     * Gson maps the JSON strings in SerializedName to these constants, so the value "by_leader"
     * becomes BY_GOAL.
     */
    enum class Rule {
        @SerializedName("by_leader") BY_GOAL,
        @SerializedName("by_date") BY_DATE
    }

    enum class Type {
        @SerializedName("personal") PERSONAL,
        @SerializedName("gym") GYM
    }

}
