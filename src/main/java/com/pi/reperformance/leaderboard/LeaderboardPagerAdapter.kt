package com.pi.reperformance.leaderboard

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.annimon.stream.Stream
import com.pi.reperformance.models.Exercise
import com.pi.reperformance.models.LeaderboardType
import com.pi.reperformance.models.TestFormat

/**
 * Manages paging between leaderboard tab pages
 */
@Suppress("DEPRECATION")
internal class LeaderboardPagerAdapter (fm: FragmentManager, private var exerciseFilter: Exercise?, private var exerciseFormatFilter: TestFormat?):
    FragmentStatePagerAdapter(fm) {
    // Currently instantiated tab fragments, by position
    private val registeredTabs = arrayOfNulls<Fragment>(count)
    /**
     * Starts unfiltered by age because the constructor takes no age flag; only updateFilters
     * changes it.
     */
    private var isAgeFiltered = false

    /**
     * Updates the leaderboard with a new age and test subtype filters
     *
     * @param isAgeFiltered     Flag on whether to filter results by the current user's age
     * @param exerciseFilter    Filter results by an exercise type, null to disable the filter
     * @param exerciseFormatFilter Filter results by an exercise format (ex Max Reps, 1 mile), null to disable the filter
     */
    fun updateFilters(isAgeFiltered: Boolean, exerciseFilter: Exercise?, exerciseFormatFilter: TestFormat?) {
        // Stored first so tabs that getItem creates later start with the new filters. Only live
        // tabs are updated below.
        this.exerciseFilter = exerciseFilter
        this.exerciseFormatFilter = exerciseFormatFilter
        this.isAgeFiltered = isAgeFiltered

        // Tabs that are not LeaderboardPageFragment instances are skipped and keep the filters
        // they were created with.
        Stream.of(*registeredTabs).filter { it is LeaderboardPageFragment }
            .forEach { (it as LeaderboardPageFragment).updateFilters(isAgeFiltered, exerciseFilter, exerciseFormatFilter) }
    }

    override fun getItem(position: Int): Fragment {
        // Position indexes the enum directly, so page order follows enum declaration order.
        val type = LeaderboardType.values()[position]

        return if (type == LeaderboardType.FRIENDS) {
            LeaderboardFacebookPageFragment.newInstance(isAgeFiltered, exerciseFilter, exerciseFormatFilter)
        } else {
            LeaderboardPageFragment.newInstance(type, isAgeFiltered, exerciseFilter, exerciseFormatFilter)
        }
    }

    //Keep track of the instantiated tab fragments so that filter updates can reach them
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val createdFragment = super.instantiateItem(container, position) as Fragment
        registeredTabs[position] = createdFragment
        return createdFragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Cleared so later filter updates skip the destroyed fragment.
        registeredTabs[position] = null
        super.destroyItem(container, position, `object`)
    }

    /**
     * This is called while registeredTabs is sized during construction, so it must depend only on
     * the enum. Positions run from 0 to size-2, so the last declared type never gets a page. For
     * example, 4 types give 3 pages.
     */
    override fun getCount(): Int {
        // All leaderboard types except one
        return LeaderboardType.values().size - 1
    }
}
