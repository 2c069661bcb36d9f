/*
 * Shows the first screen of the gym leaderboard, a vertical list of exercise filters inside
 * GymLeaderboardActivity's content area. The layout is inflated in onCreateView and the list is
 * wired in onViewCreated. onResume resets the activity's action bar to its unfiltered title each
 * time this list becomes the resumed screen again.
 */
package com.pi.reperformance.leaderboard.gym

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pi.reperformance.AbstractBaseFragment
import com.pi.reperformance.R
import com.pi.reperformance.leaderboard.tests.ExerciseFilterAdapter
import com.pi.views.recyclerview.DividerItemDecoration

/**
 * Lists the exercise filters for the gym leaderboard. The host activity is the adapter's callback.
 */
class GymExerciseFilterFragment : AbstractBaseFragment<GymLeaderboardActivity>(){

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Inflate the layout for this container_fragment
		return inflater.inflate(R.layout.activity_leaderboard_exercise_filters, container, false)
	}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setHasFixedSize tells RecyclerView that the list's own bounds do not depend on adapter
        // content, so item changes need not trigger a full relayout.
        requireView().findViewById<RecyclerView>(R.id.rvExerciseFilters).setHasFixedSize(true)
	    requireView().findViewById<RecyclerView>(R.id.rvExerciseFilters).layoutManager = LinearLayoutManager(context)

	    requireView().findViewById<RecyclerView>(R.id.rvExerciseFilters).addItemDecoration(DividerItemDecoration(context, R.drawable.decoration_white_divider))
	    // A tap on a filter reaches GymLeaderboardActivity.selectFilter.
	    requireView().findViewById<RecyclerView>(R.id.rvExerciseFilters).adapter =
			    ExerciseFilterAdapter(requireContext(), parentActivity, shouldShowHeader = false)
    }

	override fun onResume() {
		super.onResume()
		// Passing null for both filters makes updateActionBar show the plain gym filter title with
		// an empty subtitle.
		this.parentActivity.updateActionBar(null, null)
	}
}
