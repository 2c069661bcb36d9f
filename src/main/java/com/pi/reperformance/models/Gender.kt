/*
 * Gender values whose JSON names are lowercase; toString gives back that same text.
 */
package com.pi.reperformance.models

import com.google.gson.annotations.SerializedName

enum class Gender {
    @SerializedName("male")
    MALE,

    @SerializedName("female")
    FEMALE;

    override fun toString(): String {
        return when (this) {
            MALE -> "male"
            FEMALE -> "female"
        }
    }

    companion object {
        /**
         * Matches without regard to case, so "Female" becomes "female" and yields FEMALE. Null or
         * unknown input returns null.
         */
        fun getFromValue(value: String?): Gender? {
             val genderLower = value?.toLowerCase()

            return when (genderLower) {
                MALE.toString() -> MALE
                FEMALE.toString() -> FEMALE
                else -> null
            }
        }
    }
}
