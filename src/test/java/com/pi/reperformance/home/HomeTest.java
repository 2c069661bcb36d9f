/*
 * Robolectric tests for the home screen's bottom navigation, run against the replacement server.
 * open builds HomeActivity from a given intent, select switches tabs through the
 * BottomNavigationView, and shown returns the fragment now in the content layout. A tab's loading
 * is checked either through the server's recorded calls or through a view that has been filled.
 * Skipping completeProfile leaves the profile incomplete, which brings up the warning dialogs. The
 * EXTRA_TAB extra picks the starting tab, and an OK result from the profile questions moves an
 * incomplete user on to the tests tab.
 */
package com.pi.reperformance.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pi.reperformance.AppTest;
import com.pi.reperformance.R;
import com.pi.reperformance.leaderboard.LeaderboardOptionsFragment;
import com.pi.reperformance.models.ProfileCategory;
import com.pi.reperformance.profile.ProfileFragment;
import com.pi.reperformance.profile.questions.ProfileQuestionsActivity;
import com.pi.reperformance.reportcard.UserReportCardFragment;
import com.pi.reperformance.rewards.RewardsFragment;
import com.pi.reperformance.tests.TestsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {
    private HomeActivity home;

    private void open(Intent intent) {
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // The condition is already true, so waitFor returns at its first check.
        waitFor(() -> true);
    }

    private Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private void select(int item) {
        ((BottomNavigationView) home.findViewById(R.id.bnvHome)).setSelectedItemId(item);
        waitFor(() -> true);
    }

    /**
     * Calls are matched on the server's "METHOD path" strings, for example "GET report-card/".
     */
    private void waitForCall(String call) {
        waitFor(() -> server.calls.contains(call));
    }

    /**
     * With a complete profile the tests tab opens first, and its credits text must fill in. Each
     * other tab is then checked for its fragment and for its request or its filled view.
     */
    @Test
    public void homeOpensOnTestsAndEachTabShowsItsScreenAndLoadsIt() {
        signIn();
        completeProfile();
        open(new Intent(context, HomeActivity.class));
        assertTrue(shown() instanceof TestsFragment);
        waitFor(() -> ((TextView) home.findViewById(R.id.tvCredits)).getText().length() > 0);
        select(R.id.tab_report_card);
        assertTrue(shown() instanceof UserReportCardFragment);
        waitForCall("GET report-card/");
        select(R.id.tab_leaderboard);
        assertTrue(shown() instanceof LeaderboardOptionsFragment);
        // The leaderboard tab is checked through its compare-others button being visible rather
        // than through a server call.
        assertTrue(home.findViewById(R.id.bLeaderboardOptionsCompareOthers).isShown());
        select(R.id.tab_rewards);
        assertTrue(shown() instanceof RewardsFragment);
        waitForCall("GET get-rewards/");
        select(R.id.tab_profile);
        assertTrue(shown() instanceof ProfileFragment);
        waitFor(() -> ((androidx.recyclerview.widget.RecyclerView) home.findViewById(R.id.rvProfile)).getChildCount() > 0);
    }

    /**
     * Without completeProfile the tests tab shows its profile warning, and the warning's positive
     * button switches to the profile tab. The rewards tab then shows its own warning.
     */
    @Test
    public void incompleteProfileShowsTheTabsMessageAndItsButtonOpensTheProfileTab() {
        signIn();
        open(new Intent(context, HomeActivity.class));
        assertEquals(home.getString(R.string.test_profile_warning), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> shown() instanceof ProfileFragment);
        select(R.id.tab_rewards);
        assertEquals(home.getString(R.string.rewards_profile_warning), dialogMessage());
    }

    @Test
    public void openedForTheLeaderboardSelectsTheLeaderboardTab() {
        signIn();
        completeProfile();
        // BottomTabs.LEADERBOARD in EXTRA_TAB must both show the leaderboard fragment and mark
        // that item as selected in the navigation bar.
        open(new Intent(context, HomeActivity.class).putExtra(HomeActivity.EXTRA_TAB, HomeActivity.BottomTabs.LEADERBOARD));
        assertTrue(shown() instanceof LeaderboardOptionsFragment);
        assertEquals(R.id.tab_leaderboard, ((BottomNavigationView) home.findViewById(R.id.bnvHome)).getSelectedItemId());
    }

    @Test
    public void completingTheProfileTheFirstTimeSelectsTheTestsTab() {
        signIn();
        open(new Intent(context, HomeActivity.class).putExtra(HomeActivity.EXTRA_TAB, HomeActivity.BottomTabs.PROFILE));
        Fragment profile = shown();
        // The profile is completed before the result arrives, so the OK result finds a complete
        // profile and switches to the tests tab.
        completeProfile();
        profile.startActivityForResult(new Intent(home, ProfileQuestionsActivity.class)
                .putExtra(ProfileQuestionsActivity.EXTRA_OPTION_SELECTED, ProfileCategory.BASIC_INFO), ProfileFragment.REQUEST_CODE_PROFILE);
        // The fragment's request is recorded on the host activity's shadow, and the OK result is
        // delivered back through that same shadow.
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, null);
        waitFor(() -> shown() instanceof TestsFragment);
    }
}
