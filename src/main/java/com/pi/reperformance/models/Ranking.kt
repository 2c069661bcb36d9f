/*
 * One leaderboard entry, read from JSON and made parcelable. It can tell whether the entry belongs
 * to the current user. In the parcel, each nullable number or enum is preceded by an int of 1 or 0
 * that says whether a value follows. Enums are stored by constant name and restored with valueOf.
 * The constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.pi.reperformance.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.pi.reperformance.managers.UserManager

data class Ranking(
    val name: String?,
    val rank: Int,
    val score: Long?,
    var verified: Boolean,
    val gender: Gender?,
    val age: Int?,
    val weight: Int?,
    val public: Boolean,
    val image: String?,
    @SerializedName("user_id") val userId: String,
    @SerializedName("lifestyle_category") val lifestyleCategory: Lifestyle?
) : Parcelable {

    /**
     * Computed on every access against UserManager.userId as it is at that moment. It is neither
     * stored nor parcelled.
     */
    val isCurrentUser: Boolean
        get() = this.userId == UserManager.userId

    /**
     * A marker of 0 means no value follows. For example, a null age is written as just 0, and the
     * read returns null without taking another int. valueOf throws if the stored name matches no
     * constant.
     */
    protected constructor(parcel: Parcel) : this(
        name = parcel.readString(),
        rank = parcel.readInt(),
        score = if (parcel.readInt() != 0) parcel.readLong() else null,
        verified = parcel.readInt() != 0,
        gender = if (parcel.readInt() != 0) Gender.valueOf(parcel.readString()!!) else null,
        age = if (parcel.readInt() != 0) parcel.readInt() else null,
        weight = if (parcel.readInt() != 0) parcel.readInt() else null,
        public = parcel.readInt() != 0,
        image = parcel.readString(),
        userId = parcel.readString()!!,
        lifestyleCategory = if (parcel.readInt() != 0) Lifestyle.valueOf(parcel.readString()!!) else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // name and image are written without a marker, because writeString accepts null and
        // readString gives it back.
        parcel.writeString(name)
        parcel.writeInt(rank)
        if (score != null) {
            parcel.writeInt(1)
            parcel.writeLong(score)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (verified) 1 else 0)
        if (gender != null) {
            parcel.writeInt(1)
            // Writes the constant name ("MALE") rather than toString ("male"), because valueOf on
            // the read side expects the constant name.
            parcel.writeString(gender.name)
        } else {
            parcel.writeInt(0)
        }
        if (age != null) {
            parcel.writeInt(1)
            parcel.writeInt(age)
        } else {
            parcel.writeInt(0)
        }
        if (weight != null) {
            parcel.writeInt(1)
            parcel.writeInt(weight)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (public) 1 else 0)
        parcel.writeString(image)
        parcel.writeString(userId)
        if (lifestyleCategory != null) {
            parcel.writeInt(1)
            parcel.writeString(lifestyleCategory.name)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Ranking> {
        override fun createFromParcel(parcel: Parcel): Ranking {
            return Ranking(parcel)
        }

        override fun newArray(size: Int): Array<Ranking?> {
            return arrayOfNulls(size)
        }

        /**
         * Returns true if any entry is the current user, and false for an empty list. The labelled
         * return only ends the current iteration, so every entry is still visited; the result is
         * unaffected.
         */
        fun isUserInRankingList(topRanking: List<Ranking>): Boolean {
            var isUserInRanking = false

            topRanking.forEach {
                if (it.isCurrentUser) {
                    isUserInRanking = true
                    return@forEach
                }
            }

            return isUserInRanking
        }
    }
}
