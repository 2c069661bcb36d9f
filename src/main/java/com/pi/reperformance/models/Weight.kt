/*
 * Holds a whole-number weight in a given unit, loads it from the user's stored profile
 * preferences, and converts it between pounds and kilograms.
 */
package com.pi.reperformance.models

import android.content.SharedPreferences
import com.pi.reperformance.managers.UserManager
import kotlin.math.roundToInt

data class Weight(val weight: Int, val unit: Unit) {
    companion object {
        @JvmStatic
        fun loadFromSharedPreferences(sharedPreferences: SharedPreferences): Weight {
            // The weight is stored as a string, and a missing value reads as "0".
            val weightString = sharedPreferences.getString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_WEIGHT, "0")!!

            var weightPref = 0

            // A non-numeric stored value leaves the weight at 0 instead of failing.
            try {
                weightPref = weightString.toInt()
            } catch (e: NumberFormatException) {
                // Ignore
            }

            // A missing unit defaults to lbs, and an unrecognised unit makes Unit.parse throw.
            val unit = sharedPreferences.getString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_WEIGHT_UNITS, "lbs")!!

            return Weight(weightPref, Unit.parse(unit))
        }
    }

    /**
     * Each conversion rounds to a whole number, so a round trip can drift, for example 100 lbs
     * becomes 45 kg, which converts back to 99 lbs.
     */
    fun convertTo(toUnit: Unit): Weight {
        if (unit == toUnit) {
            return this
        }

        return when (toUnit) {
            Unit.KG -> convertLbsToKg(weight)
            Unit.LBS -> convertKgToLbs(weight)
        }
    }

    private fun convertKgToLbs(weight: Int): Weight {
        return Weight((weight * 2.2046226218).roundToInt(), Unit.LBS)
    }

    private fun convertLbsToKg(weight: Int): Weight {
        return Weight((weight * 0.45359237).roundToInt(), Unit.KG)
    }
}
