/*
 * Shows the filter list with its header rows and returns the tapped filter to the calling screen
 * as an activity result. The activity passes itself to ExerciseFilterAdapter as both the context
 * and the ISelectFilter listener. selectFilter then turns the chosen filter into result extras and
 * closes the screen.
 */
package com.pi.reperformance.leaderboard.tests

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.pi.reperformance.AbstractBaseAppCompatActivity
import com.pi.reperformance.R
import com.pi.reperformance.leaderboard.LeaderboardPageFragment
import com.pi.reperformance.models.ExerciseFilter
import com.pi.views.recyclerview.DividerItemDecoration

import kotlinx.android.synthetic.main.activity_leaderboard_exercise_filters.*

class LeaderboardExerciseFiltersActivity : AbstractBaseAppCompatActivity(), ExerciseFilterAdapter.ISelectFilter {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_leaderboard_exercise_filters)

        rvExerciseFilters.setHasFixedSize(true)
        rvExerciseFilters.layoutManager = LinearLayoutManager(this)
        rvExerciseFilters.addItemDecoration(DividerItemDecoration(this, R.drawable.decoration_white_divider))
        rvExerciseFilters.adapter = ExerciseFilterAdapter(this, this, true)
    }

    // Both extras are always put. The format extra is null when the filter has no test format, and
    // the all-tests row passes whatever a default ExerciseFilter holds.
    override fun selectFilter(filter: ExerciseFilter) {
        val intent = Intent()
        intent.putExtra(LeaderboardPageFragment.EXTRA_FILTER_EXERCISE, filter.exercise)
        intent.putExtra(LeaderboardPageFragment.EXTRA_FILTER_EXERCISE_FORMAT, filter.exerciseTestFormat?.testFormat)
        setResult(Activity.RESULT_OK, intent)
        finish()
        // Called after finish so the fade and exit animations replace the default transition used
        // when this screen closes.
        overridePendingTransition(R.anim.fade_in, R.anim.exit_to_bottom)
    }

    override fun getScreenNameForAnalytics(): String? = null
}
