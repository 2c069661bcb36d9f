package com.pi.reperformance.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pi.reperformance.AppTest;
import com.pi.reperformance.R;
import com.pi.reperformance.leaderboard.LeaderboardOptionsFragment;
import com.pi.reperformance.profile.ProfileFragment;
import com.pi.reperformance.reportcard.UserReportCardFragment;
import com.pi.reperformance.rewards.RewardsFragment;
import com.pi.reperformance.tests.TestsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTest {
    private HomeActivity home;

    private HomeActivity open(Intent intent) {
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        waitFor(() -> true);
        return home;
    }

    private Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private void select(int item) {
        ((BottomNavigationView) home.findViewById(R.id.bnvHome)).setSelectedItemId(item);
        waitFor(() -> true);
    }

    @Test
    public void homeOpensOnTestsAndEachTabShowsItsScreen() {
        signIn();
        completeProfile();
        open(new Intent(context, HomeActivity.class));
        assertTrue(shown() instanceof TestsFragment);
        select(R.id.tab_report_card);
        assertTrue(shown() instanceof UserReportCardFragment);
        select(R.id.tab_leaderboard);
        assertTrue(shown() instanceof LeaderboardOptionsFragment);
        select(R.id.tab_rewards);
        assertTrue(shown() instanceof RewardsFragment);
        select(R.id.tab_profile);
        assertTrue(shown() instanceof ProfileFragment);
    }
}
