/*
 * Holds the eight achievement groups read from JSON and writes them to a parcel in a fixed order:
 * the six exercises in the order of exercises, then loyalty, then challenge. createFromParcel
 * reads them back in that order. Because the parcel carries no names or icons, it then runs
 * addNames, addIcons and addNameToAchievementData. An instance built any other way has name and
 * icon 0 until these are called.
 */
package com.pi.reperformance.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.pi.reperformance.R

/**
 * The user's achievements: one group per exercise, the loyalty group and the challenge group.
 * Names and icons are not parcelled; they are set again when read.
 */
class Achievements(
    @SerializedName("mile_run") val mileRun: ExerciseAchievement,
    @SerializedName("forty_yard_dash") val fortyYardDash: ExerciseAchievement,
    @SerializedName("bench_press") val benchPress: ExerciseAchievement,
    @SerializedName("deadlift") val deadlift: ExerciseAchievement,
    @SerializedName("squat") val squat: ExerciseAchievement,
    @SerializedName("military_press") val militaryPress: ExerciseAchievement,
    @SerializedName("loyalty") val loyalty: LoyaltyAchievement,
    @SerializedName("challenge") val challenge: ChallengeAchievement
) : Parcelable {
    /**
     * Pairs each exercise group with its Exercise. The list is rebuilt on each read, and its order
     * sets the parcel order that createFromParcel follows.
     */
    private val exercises
        get() = listOf(
            Exercise.MILE_RUN to mileRun, Exercise.FOURTY_YARD_DASH to fortyYardDash,
            Exercise.BENCH_PRESS to benchPress, Exercise.DEADLIFT to deadlift,
            Exercise.SQUAT to squat, Exercise.MILITARY_PRESS to militaryPress
        )

    val asList: List<Achievement>
        get() = exercises.map { it.second } + loyalty + challenge

    fun addNames(): Achievements {
        // Each exercise group takes its exercise's title; for example, squat gets the SQUAT title
        // resource.
        exercises.forEach { (exercise, achievement) -> achievement.name = exercise.titleRes }
        loyalty.name = R.string.achievement_loyalty
        challenge.name = R.string.achievement_challenge
        return this
    }

    fun addIcons(): Achievements {
        exercises.forEach { (exercise, achievement) -> achievement.icon = exercise.iconFigureRes }
        loyalty.icon = R.drawable.ic_achievement_loyalty
        challenge.icon = R.drawable.ic_achievement_challenge
        return this
    }

    fun addNameToAchievementData(): Achievements {
        asList.forEach { it.addNameToEach() }
        return this
    }

    /**
     * Each group is cast to Parcelable, so a group that is not Parcelable fails here. Groups are
     * written in asList order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = asList.forEach { (it as Parcelable).writeToParcel(parcel, flags) }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Achievements> {
        /**
         * Each group reads its own part of the parcel in turn, so these eight reads must match the
         * write order exactly. Otherwise later groups read the wrong values.
         */
        override fun createFromParcel(parcel: Parcel) = Achievements(
            ExerciseAchievement(parcel), ExerciseAchievement(parcel), ExerciseAchievement(parcel),
            ExerciseAchievement(parcel), ExerciseAchievement(parcel), ExerciseAchievement(parcel),
            LoyaltyAchievement(parcel), ChallengeAchievement.CREATOR.createFromParcel(parcel)
        ).addNames().addIcons().addNameToAchievementData()

        override fun newArray(size: Int) = arrayOfNulls<Achievements>(size)
    }
}
