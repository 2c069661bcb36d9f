/*
 * Hosts the gym leaderboard flow: a toolbar, a header with the gym's name and region, and a
 * content area that first holds GymExerciseFilterFragment. When the filter list calls
 * selectFilter, the activity slides in a GymLeaderboardFragment for that exercise and format and
 * adds it to the back stack. The fragments call back into updateActionBar and updateGymBar so that
 * the toolbar title, subtitle and gym header match what is shown.
 */
package com.pi.reperformance.leaderboard.gym

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.pi.reperformance.AbstractBaseAppCompatActivity
import com.pi.reperformance.R
import com.pi.reperformance.gym.ChooseGymActivity
import com.pi.reperformance.leaderboard.tests.ExerciseFilterAdapter
import com.pi.reperformance.managers.GymManager
import com.pi.reperformance.models.Exercise
import com.pi.reperformance.models.ExerciseFilter
import com.pi.reperformance.models.Gym
import com.pi.reperformance.models.TestFormat

class GymLeaderboardActivity : AbstractBaseAppCompatActivity(), ExerciseFilterAdapter.ISelectFilter{

    /**
     * Read once when the activity object is constructed, before onCreate, and used only by
     * initView for the first header text. updateGymBar later overwrites the header without
     * changing this field.
     */
    private val gym = GymManager.getGymFromPreferences()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_gym_leaderboard_exercise_filters)

        initView()

		// The filter list is added without the back stack, so it is the base screen. The toolbar
		// is installed before updateActionBar runs because that method writes only through
		// supportActionBar.
		this.showFragmentNoAnimation(GymExerciseFilterFragment(), R.id.vGymLeaderboardContent, false)
		this.setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        updateActionBar(null, null)
	}

    private fun initView(){
        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.gym_filter_title)

        findViewById<AppCompatTextView>(R.id.tvGymLeaderboardName).text = this.gym.name
        findViewById<AppCompatTextView>(R.id.tvGymLeaderboardRegion).text = this.gym.region

        // ChooseGymActivity is started without asking for a result, so nothing here refreshes the
        // header when it returns.
        findViewById<ImageView>(R.id.ivGymLeaderboardEdit).setOnClickListener {
            val intent = Intent(this, ChooseGymActivity::class.java)
            this.startActivity(intent)
        }
    }

	override fun getScreenNameForAnalytics(): String? {
		return null
	}

	override fun selectFilter(filter: ExerciseFilter) {
		val exercise = filter.exercise
		// The format is optional: a filter with no exerciseTestFormat yields null, and the
		// leaderboard then requests rankings with no format filter.
		val exerciseFormat = filter.exerciseTestFormat?.testFormat

		this.showFragmentSlide(
		        fragment = GymLeaderboardFragment.newInstance(exercise, exerciseFormat),
                contentLayout = R.id.vGymLeaderboardContent,
                shouldAddToBackstack = true
        )
		overridePendingTransition(R.anim.fade_in,  R.anim.exit_to_bottom)
	}

	fun updateActionBar(exerciseFilter: Exercise?, exerciseFormatFilter: TestFormat?){
        // With an exercise, its title resource is formatted into gym_leaderboard_exercise_title;
        // with null the plain gym filter title is used.
        val title = exerciseFilter?.let { getString(R.string.gym_leaderboard_exercise_title, getString(it.titleRes)) } ?: getString(R.string.gym_filter_title)
        this.supportActionBar?.title = title

		// A null format sets an empty subtitle instead of keeping the previous one, so going back
		// to the unfiltered screen clears it.
		val subtitle = exerciseFormatFilter?.let { getString(it.titleRes) } ?: ""
		this.supportActionBar?.subtitle = subtitle
	}

    /**
     * A null gym blanks both header fields.
     */
    fun updateGymBar(gym: Gym?){
        findViewById<AppCompatTextView>(R.id.tvGymLeaderboardName).text = gym?.name ?: ""
        findViewById<AppCompatTextView>(R.id.tvGymLeaderboardRegion).text = gym?.region ?: ""
    }
}
