/*
 * Pairs an optional exercise with an optional test format. generateFilters joins both preset lists
 * from Exercise and sorts them by exercise.
 */
package com.pi.reperformance.models

class ExerciseFilter(
    val exercise: Exercise? = null,
    val exerciseTestFormat: ExerciseTestFormat? = null
) {

    companion object {
        fun generateFilters(): List<ExerciseFilter> {
            return (Exercise.exerciseFilters + Exercise.exerciseFiltersWithFormats)
                .sortedBy { it.exercise }
        }
    }

}
