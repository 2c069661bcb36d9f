/*
 * Checks how paid and unpaid users are treated by the leaderboard's compare button, the rewards
 * tab and UpgradeActivity. The checks look at started intents, shown views and the server's
 * recorded calls. openTab signs in and completes the profile before opening HomeActivity on the
 * requested tab; Billing.setSubscribed(true), called before it, turns the user into a paid one.
 */
package com.pi.reperformance.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.Billing;
import com.pi.reperformance.AppTest;
import com.pi.reperformance.R;
import com.pi.reperformance.home.HomeActivity;
import com.pi.reperformance.leaderboard.LeaderboardScreenFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SubscriptionTest extends AppTest {
    private HomeActivity openTab(HomeActivity.BottomTabs tab) {
        signIn();
        completeProfile();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra(HomeActivity.EXTRA_TAB, tab)).setup().get();
        // The condition is already true, so this call is made only for what waitFor does beyond
        // checking it.
        waitFor(() -> true);
        return home;
    }

    @Test
    public void unpaidUserComparingWithOthersIsOfferedTheUpgradeAndSeesItOnRewards() {
        HomeActivity home = openTab(HomeActivity.BottomTabs.LEADERBOARD);
        home.findViewById(R.id.bLeaderboardOptionsCompareOthers).performClick();
        // For an unpaid user, compare starts UpgradeActivity instead of opening the rankings.
        Intent upgrade = nextStarted(home);
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        // The unpaid path also asks the server for conference mode, as the recorded calls show.
        assertTrue(server.calls.contains("GET get-conference-mode/"));
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.findViewById(R.id.bnvHome)).setSelectedItemId(R.id.tab_rewards);
        // The rewards tab loads after the switch, so the test waits for the upgrade button before
        // checking the message beside it.
        waitFor(() -> home.findViewById(R.id.hr_b_upgrade).isShown());
        assertTrue(home.findViewById(R.id.hr_tv_upgrade_message).isShown());
    }

    @Test
    public void theStoreRefusesTheUpgradeWhichIsShownAndCanceled() {
        signIn();
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        upgrade.findViewById(R.id.bUpgradeSubscribe).performClick();
        // The dialog shows the exact message that BillingService.purchase fails with.
        assertEquals("Purchases are not available: this device has no store to pay with.", dialogMessage());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upgrade).getResultCode());
        // A refused purchase leaves UpgradeActivity open with a canceled result.
        assertFalse(upgrade.isFinishing());
    }

    @Test
    public void paidUserOpensTheRankingsAndSeesNoUpgrade() {
        Billing.setSubscribed(true);
        HomeActivity home = openTab(HomeActivity.BottomTabs.LEADERBOARD);
        home.findViewById(R.id.bLeaderboardOptionsCompareOthers).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof LeaderboardScreenFragment);
        // A paid user reaches the rankings without the conference-mode request.
        assertFalse(server.calls.contains("GET get-conference-mode/"));
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.findViewById(R.id.bnvHome)).setSelectedItemId(R.id.tab_rewards);
        // Waiting for the rewards request shows the tab has loaded. Without it, the hidden-button
        // check could pass only because nothing had been drawn yet.
        waitFor(() -> server.calls.contains("GET get-rewards/"));
        assertFalse(home.findViewById(R.id.hr_b_upgrade).isShown());
    }
}
