/*
 * Shows the exercise profile questions: six pickers, each tied to a preference key and stored as
 * an option object. Both restoring values in onViewCreated and saving them in
 * saveValuesToPreferences walk the list from getPreferenceViews. That list looks up views afresh
 * on each call, so it needs a live view.
 */
package com.pi.reperformance.profile.questions

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.pi.reperformance.R
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.views.SpinnerEditText

class ProfileExerciseFragment : AbstractProfileFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile_exercises, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        shouldOverrideActionBar = true

        getPreferenceViews().forEach {
            setupValueFromPreference(it)
        }
    }

    /**
     * Every pair is marked jsonStored with a SpinnerEditText, so the cast in
     * saveValuesToPreferences holds for each entry. A view of another type added here would make
     * that cast throw.
     */
    private fun getPreferenceViews(): List<PreferenceViewPair> {
        return listOf(
                PreferenceViewPair(UserManager.PREFERENCE_PROFILE_EXERCISE_HOW_LONG,
                        view!!.findViewById<SpinnerEditText>(R.id.spProfileHowLongExercising),
                        true),
                PreferenceViewPair(UserManager.PREFERENCE_PROFILE_EXERCISE_TIMES_PER_WEEK,
                        view!!.findViewById<SpinnerEditText>(R.id.spProfileExerciseTimesPerWeek),
                        true),
                PreferenceViewPair(UserManager.PREFERENCE_PROFILE_EXERCISE_INTENSITY,
                        view!!.findViewById<SpinnerEditText>(R.id.spProfileIntensity),
                        true),
                PreferenceViewPair(UserManager.PREFERENCE_PROFILE_EXERCISE_LENGTH,
                        view!!.findViewById<SpinnerEditText>(R.id.spProfileWorkoutLength),
                        true),
                PreferenceViewPair(UserManager.PREFERENCE_PROFILE_EXERCISE_INCLUDES,
                        view!!.findViewById<SpinnerEditText>(R.id.spProfileWorkoutIncludes),
                        true),
                PreferenceViewPair(UserManager.PREFERENCE_PROFILE_EXERCISE_DESCRIBE,
                        view!!.findViewById<SpinnerEditText>(R.id.spProfileDescribeWorkout),
                        true)
        )
    }

    override fun saveValuesToPreferences() {
        getPreferenceViews().forEach {
            // The jsonStored flag is not checked here, because every entry is known to be an
            // option object.
            saveOptionObject(it.preferenceKey, it.view as SpinnerEditText)
        }
    }

    /**
     * The fragment's own getString is used instead of the context passed in, so this needs the
     * fragment to be attached.
     */
    override fun getFragmentTitle(c: Context) = getString(R.string.exercise)

    override fun getScreenNameForAnalytics() = "Profile - Exercise"
}
