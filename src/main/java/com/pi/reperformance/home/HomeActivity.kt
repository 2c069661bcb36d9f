/*
 * Shows one fragment per bottom tab. Selecting a tab builds a new root fragment and puts it in
 * content_layout, with no animation and no back stack entry. On first creation, the starting tab
 * is chosen by setting the navigation's selected item, which goes through the same listener. After
 * a recreation, the restored fragment stays. Each creation also registers the device for push
 * notifications. Public methods push the leaderboard over the current tab, show the profile dialog
 * and return to the Tests tab.
 */
package com.pi.reperformance.home

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import com.pi.general.DialogController
import com.pi.general.SimpleDialogFragment
import com.pi.reperformance.AbstractBaseAppCompatActivity
import com.pi.reperformance.AbstractBaseFragment
import com.pi.reperformance.R
import com.pi.reperformance.leaderboard.LeaderboardOptionsFragment
import com.pi.reperformance.leaderboard.LeaderboardScreenFragment
import com.pi.reperformance.profile.ProfileFragment
import com.pi.reperformance.pushnotifications.updatePushNotificationsDevice
import com.pi.reperformance.reportcard.UserReportCardFragment
import com.pi.reperformance.rewards.RewardsFragment
import com.pi.reperformance.tests.TestsFragment
import kotlinx.android.synthetic.main.activity_home.*

/**
 * The signed-in user's main screen: five tabs under a bottom navigation, one tab's fragment shown
 * at a time in content_layout. EXTRA_TAB selects the tab it opens on (Tests by default).
 */
class HomeActivity : AbstractBaseAppCompatActivity() {
    // Each tab is tied to its menu item id; the listener maps a selected item back with first,
    // which throws if an item has no entry here.
    enum class BottomTabs(@IdRes val itemId: Int) {
        TESTS(R.id.tab_tests),
        REPORT_CARD(R.id.tab_report_card),
        LEADERBOARD(R.id.tab_leaderboard),
        REWARDS(R.id.tab_rewards),
        PROFILE(R.id.tab_profile)
    }

    override fun getScreenNameForAnalytics(): String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        updatePushNotificationsDevice()
        bnvHome.setOnNavigationItemSelectedListener { item ->
            showFragmentNoAnimation(rootFragment(BottomTabs.values().first { it.itemId == item.itemId }), R.id.content_layout, false)
            // Returning true lets the bar mark the item as selected.
            true
        }
        if (savedInstanceState == null) {
            // A missing extra gives Tests; an extra of another type fails the cast and throws.
            selectTab(intent.getSerializableExtra(EXTRA_TAB) as BottomTabs? ?: BottomTabs.TESTS)
        }
    }

    // Each call builds a fresh fragment, so a tab's screen state is not kept when switching away
    // and back.
    private fun rootFragment(tab: BottomTabs): AbstractBaseFragment<*> = when (tab) {
        BottomTabs.TESTS -> TestsFragment()
        BottomTabs.REPORT_CARD -> UserReportCardFragment()
        BottomTabs.LEADERBOARD -> LeaderboardOptionsFragment()
        BottomTabs.REWARDS -> RewardsFragment()
        BottomTabs.PROFILE -> ProfileFragment()
    }

    private fun selectTab(tab: BottomTabs) {
        // Setting the selected item goes through the listener above, so the fragment is shown by
        // the same path as a tap.
        bnvHome.selectedItemId = tab.itemId
    }

    /**
     * The rankings, over the current tab; Back returns to it.
     */
    fun openLeaderboard() = showFragmentSlide(LeaderboardScreenFragment.newInstance(), R.id.content_layout, true)

    /**
     * Tells that the profile must be complete first; the button opens the Profile tab.
     */
    fun showProfileDialog(@StringRes messageRes: Int) {
        val dialogFragment = SimpleDialogFragment.newInstance(false, false)
        dialogFragment.getDialogBuilder(this)
            .setMessage(messageRes)
            .setPositiveButton(R.string.profile_complete) { _, _ -> selectTab(BottomTabs.PROFILE) }
        DialogController.getInstance().show(dialogFragment, supportFragmentManager, "PROFILE_DIALOG")
    }

    fun showTestsTabOnProfileCompletion() = selectTab(BottomTabs.TESTS)

    companion object {
        const val EXTRA_TAB = "EXTRA_TAB"
    }
}
