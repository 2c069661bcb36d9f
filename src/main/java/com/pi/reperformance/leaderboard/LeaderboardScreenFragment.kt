package com.pi.reperformance.leaderboard

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.pi.general.SimpleDialogFragment
import com.pi.reperformance.AbstractBaseFragment
import com.pi.reperformance.R
import com.pi.reperformance.home.HomeActivity
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.models.Exercise
import com.pi.reperformance.models.LeaderboardType
import com.pi.reperformance.models.TestFormat

class LeaderboardScreenFragment : AbstractBaseFragment<HomeActivity>() {
    private var exercise: Exercise? = null
    private var testFormat: TestFormat? = null
    private lateinit var pagerAdapter: LeaderboardPagerAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_leaderboard_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments leave both filters null, which gives the unfiltered leaderboard.
        exercise = arguments?.getSerializable(EXTRA_EXERCISE) as Exercise?
        testFormat = arguments?.getSerializable(EXTRA_TEST_FORMAT) as TestFormat?
        pagerAdapter = LeaderboardPagerAdapter(childFragmentManager, exercise, testFormat)

        // Needs pagerAdapter assigned above, because initView attaches it to the pager.
        initView()

        //Display a leaderboard intro the first time the user views this screen
        if (!UserManager.hasViewedScreen(UserManager.PREFERENCE_LEADERBOARD_VIEWED)) {
            showLeaderboardIntroduction()
        }

        // Runs after initView because selecting a page needs the adapter attached.
        restoreState(savedInstanceState)
    }

    fun getToolbar(): Toolbar {
        return requireView().findViewById(R.id.toolbar)
    }

    /**
     * Restore instance/screen specific data from the last saved instance state
     *
     * @param savedInstanceState    Last saved instance state
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        // Only on a fresh start. A recreated pager keeps the page it restored.
        if (savedInstanceState == null) {
            //Start on the second tab
            requireView().findViewById<ViewPager>(R.id.vpLeaderboard).setCurrentItem(1, false)
        }
    }

    private fun initView() {
        requireView().findViewById<ViewPager>(R.id.vpLeaderboard).adapter = pagerAdapter

        requireView().findViewById<TabLayout>(R.id.tabsLeaderboard).setupWithViewPager(requireView().findViewById(R.id.vpLeaderboard))
        // Added after setupWithViewPager has already selected the current tab, so the first call
        // comes from a later selection, such as the one in restoreState.
        requireView().findViewById<TabLayout>(R.id.tabsLeaderboard).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tab positions match the adapter's, which index LeaderboardType.values().
                if (LeaderboardType.values()[tab.position] == LeaderboardType.NEARBY) {
                    val preferenceName = UserManager.getSpinnerPreferenceName(UserManager.PREFERENCE_PROFILE_BASIC_INFO_STATE_PROVINCE)

                    requireView().findViewById<AppCompatTextView>(R.id.tvLeaderboardTitle).text = preferenceName
                }
                else {
                    requireView().findViewById<AppCompatTextView>(R.id.tvLeaderboardTitle).text = ""
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        //Configure each tab
        for (i in LeaderboardType.values().indices) {
            requireView().findViewById<TabLayout>(R.id.tabsLeaderboard).getTabAt(i)?.setText(LeaderboardType.values()[i].titleRes)
        }
    }

    /**
     * Updates the leaderboard with a new age and test subtype filters
     *
     * @param isAgeFiltered     Flag on whether to filter results by the current user's age
     * @param exerciseFilter    Filter results by an exercise type, null to disable the filter
     * @param exerciseFormatFilter Filter results by an exercise format (ex Max Reps, 1 mile), null to disable the filter
     */
    fun updateFilters(isAgeFiltered: Boolean, exerciseFilter: Exercise?, exerciseFormatFilter: TestFormat?) {
        // Throws if called before onViewCreated, because pagerAdapter is lateinit.
        pagerAdapter.updateFilters(isAgeFiltered, exerciseFilter, exerciseFormatFilter)
    }

    /**
     * Displays an introduction to the leaderboard screen
     */
    private fun showLeaderboardIntroduction() {
        val fragment = SimpleDialogFragment.newInstance(true, false)
        fragment.getDialogBuilder(parentActivity)
            .setTitle(R.string.leaderboard_title)
            .setMessage(R.string.leaderboard_introduction)
            .setPositiveButton(android.R.string.ok) { _, _ -> UserManager.setViewedScreen(UserManager.PREFERENCE_LEADERBOARD_VIEWED) }
        fragment.show(parentActivity.supportFragmentManager, "LEADERBOARD_INTRODUCTION")
    }

    override fun getScreenNameForAnalytics(): String {
        // Based only on the exercise from the arguments. updateFilters does not change it.
        return if (exercise == null) { "Leaderboard - Global" } else { "Leaderboard - ${exercise!!.analyticsName}" }
    }

    override fun getFragmentTitle(c: Context): String {
        return getString(R.string.leaderboard_title)
    }

    companion object {
        private const val EXTRA_EXERCISE = "EXTRA_EXERCISE"
        private const val EXTRA_TEST_FORMAT = "EXTRA_TEST_FORMAT"

        /**
         * Creates a new leaderboard fragment
         *
         * @param exercise Filter results by an exercise type, null to disable the filter
         * @param testFormat Filter results by a specific exercise subtype, null to disable the subtype filter
         * @return A leaderboard instance
         */
        fun newInstance(exercise: Exercise? = null, testFormat: TestFormat? = null): LeaderboardScreenFragment {
            val extras = Bundle()

            extras.putSerializable(EXTRA_EXERCISE, exercise)
            extras.putSerializable(EXTRA_TEST_FORMAT, testFormat)

            val fragment = LeaderboardScreenFragment()

            fragment.arguments = extras
            return fragment
        }
    }
}
