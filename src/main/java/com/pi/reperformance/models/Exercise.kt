/*
 * Describes each fitness test with its wire name, texts, images, color, analytics name, test
 * formats and the report card's points, and formats a score for display. The runs list plain
 * formats; each of the four lifts gets its own list of the same four weight formats. The companion
 * derives the filter lists from the declaration order, first by exercise and then by format.
 */
package com.pi.reperformance.models

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.google.gson.annotations.SerializedName
import com.pi.reperformance.R
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The six fitness tests. The declaration order is the order of the filters. Runs are scored in
 * milliseconds, lifts in repetitions.
 *
 * @property serializedName  the wire name, as in @SerializedName
 * @property markerPointMale the points on the figure that the report card's line runs through
 */
enum class Exercise(
    val serializedName: String,
    @StringRes val titleRes: Int,
    @StringRes val instructionRes: Int,
    @StringRes val factRes: Int,
    @DrawableRes val backgroundRes: Int,
    @DrawableRes val iconLineRes: Int,
    @DrawableRes val iconFigureRes: Int,
    @ColorRes val color: Int,
    val analyticsName: String,
    val formats: List<ExerciseTestFormat>,
    val markerPointMale: List<NormalizedPoint>,
    val markerPointFemale: List<NormalizedPoint>
) {
    /**
     * The annotation and serializedName hold the same string; keep both in step.
     */
    @SerializedName("mile_run")
    MILE_RUN("mile_run", R.string.exercise_mile_run, R.string.exercise_mile_run_instruction, R.string.exercise_mile_run_fact,
        R.drawable.background_mile_run, R.drawable.icon_line_mile_run, R.drawable.icon_figure_mile_run, R.color.exerciseMileRun, "Mile Run",
        formats(TestFormat.TRACK_RUNNING, TestFormat.OUTDOOR, TestFormat.TREADMILL),
        markers(0.60f to 0.70f, 0.55f to 0.85f), markers(0.60f to 0.70f, 0.56f to 0.84f)),

    @SerializedName("forty_yard_dash")
    FOURTY_YARD_DASH("forty_yard_dash", R.string.exercise_forty_yard_dash, R.string.exercise_forty_yard_dash_instruction, R.string.exercise_forty_yard_dash_fact,
        R.drawable.background_forty_yard_dash, R.drawable.icon_line_forty_yard_dash, R.drawable.icon_figure_forty_yard_dash, R.color.exerciseFortyYardDash, "40 Yard Dash",
        formats(TestFormat.SELF_TIMED, TestFormat.CUED_TIMED),
        markers(0.60f to 0.62f, 0.50f to 0.60f), markers(0.60f to 0.62f, 0.51f to 0.61f)),

    @SerializedName("bench_press")
    BENCH_PRESS("bench_press", R.string.exercise_bench_press, R.string.exercise_bench_press_instruction, R.string.exercise_bench_press_fact,
        R.drawable.background_bench_press, R.drawable.icon_line_bench_press, R.drawable.icon_figure_bench_press, R.color.exerciseBenchPress, "Bench Press",
        weightFormats(), markers(0.60f to 0.30f, 0.52f to 0.30f), markers(0.60f to 0.31f, 0.53f to 0.31f)),

    @SerializedName("deadlift")
    DEADLIFT("deadlift", R.string.exercise_deadlift, R.string.exercise_deadlift_instruction, R.string.exercise_deadlift_fact,
        R.drawable.background_deadlift, R.drawable.icon_line_deadlift, R.drawable.icon_figure_deadlift, R.color.exerciseDeadlift, "Deadlift",
        weightFormats(), markers(0.60f to 0.45f, 0.55f to 0.45f), markers(0.60f to 0.46f, 0.55f to 0.46f)),

    @SerializedName("squat")
    SQUAT("squat", R.string.exercise_squat, R.string.exercise_squat_instruction, R.string.exercise_squat_fact,
        R.drawable.background_squat, R.drawable.icon_line_squat, R.drawable.icon_figure_squat, R.color.exerciseSquat, "Squat",
        weightFormats(), markers(0.60f to 0.55f, 0.48f to 0.55f), markers(0.60f to 0.56f, 0.49f to 0.56f)),

    @SerializedName("military_press")
    MILITARY_PRESS("military_press", R.string.exercise_military_press, R.string.exercise_military_press_instruction, R.string.exercise_military_press_fact,
        R.drawable.background_military_press, R.drawable.icon_line_military_press, R.drawable.icon_figure_military_press, R.color.exerciseMilitaryPress, "Military Press",
        weightFormats(), markers(0.60f to 0.22f, 0.58f to 0.22f), markers(0.60f to 0.23f, 0.58f to 0.23f));

    /**
     * Runs as minutes:seconds.hundredths (or seconds.hundredths under a minute), lifts as the count.
     */
    fun formatScore(score: Long): String = when (this) {
        // For example, 75,430 ms gives minutes 1, seconds 75 % 60 = 15 and hundredths 430 / 10 =
        // 43, shown as 1:15.43; 4,870 ms gives 4.87.
        MILE_RUN, FOURTY_YARD_DASH -> {
            val minutes = TimeUnit.MILLISECONDS.toMinutes(score)
            // Seconds wrap at 60 because minutes are shown separately.
            val seconds = (score / 1000) % 60
            // Milliseconds are cut to hundredths, not rounded: 999 ms gives 99.
            val hundredths = (score % 1000) / 10
            // Minutes are not capped, so 3,600,000 ms shows as 60:00.00. Locale.US keeps ASCII
            // digits and a dot on any device locale.
            if (minutes > 0) String.format(Locale.US, "%d:%02d.%02d", minutes, seconds, hundredths)
            else String.format(Locale.US, "%d.%02d", seconds, hundredths)
        }
        else -> score.toString()
    }

    /**
     * Both lists are built anew on each read. With the formats above, exerciseFiltersWithFormats
     * has 3 + 2 + 4 × 4 = 21 filters, and exerciseFilters has 6.
     */
    companion object {
        /** One filter per exercise, any format. */
        val exerciseFilters: List<ExerciseFilter>
            get() = values().map { ExerciseFilter(it, null) }

        /** One filter per exercise and format. */
        val exerciseFiltersWithFormats: List<ExerciseFilter>
            get() = values().flatMap { exercise -> exercise.formats.map { ExerciseFilter(exercise, it) } }
    }
}

/**
 * Turns the given formats into ExerciseTestFormat entries, in the order given.
 */
private fun formats(vararg formats: TestFormat) = formats.map { ExerciseTestFormat(it) }

/**
 * Builds a new list on each call. Both numbers rise by 0.2 per step, from 0.5 to 1.1 and from 0.3
 * to 0.9, in the order stamina, endurance, strength, power.
 */
private fun weightFormats() = listOf(
    ExerciseWeightTestFormat(TestFormat.STAMINA, 0.5f, 0.3f),
    ExerciseWeightTestFormat(TestFormat.ENDURANCE, 0.7f, 0.5f),
    ExerciseWeightTestFormat(TestFormat.STRENGTH, 0.9f, 0.7f),
    ExerciseWeightTestFormat(TestFormat.POWER, 1.1f, 0.9f)
)

/** A bend without a marker, then the marker on the figure. */
private fun markers(bend: Pair<Float, Float>, marker: Pair<Float, Float>) = listOf(
    NormalizedPoint(bend.first, bend.second, false),
    NormalizedPoint(marker.first, marker.second, true)
)
