/*
 * Robolectric tests for the leaderboard screens, run against the replacement server. athlete
 * creates other accounts with a profile and posts their bench press results through the app's own
 * API. openRankings signs in a subscribed user, submits that user's results and opens the rankings
 * from the leaderboard tab. page moves the ViewPager to a position and returns that page's ranking
 * list. leaderboardCalls collects the bodies of all leader-board/ requests, so tests can check the
 * group, age filter and exercise that were sent. Expected item counts include rows that are not
 * rankings, such as the ellipsis row after a list holding the user and the footer row with the
 * total and filter buttons.
 */
package com.pi.reperformance.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.vending.billing.Billing;
import com.google.gson.JsonObject;
import com.pi.reperformance.AppTest;
import com.pi.reperformance.R;
import com.pi.reperformance.chat.AthleteProfileActivity;
import com.pi.reperformance.gym.ChooseGymActivity;
import com.pi.reperformance.home.HomeActivity;
import com.pi.reperformance.leaderboard.gym.GymLeaderboardActivity;
import com.pi.reperformance.leaderboard.gym.GymLeaderboardFragment;
import com.pi.reperformance.leaderboard.tests.LeaderboardExerciseFiltersActivity;
import com.pi.reperformance.managers.GymManager;
import com.pi.reperformance.managers.UserManager;
import com.pi.reperformance.models.Exercise;
import com.pi.reperformance.models.Gym;
import com.pi.reperformance.models.Ranking;
import com.pi.reperformance.models.TestFormat;
import com.pi.reperformance.network.NetworkManager;
import com.pi.reperformance.network.models.requests.PostSubmitExerciseRequest;
import com.pi.reperformance.stubs.ReplacementServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardTest extends AppTest {
    private HomeActivity home;
    private ReplacementServer.Account me;

    /** Another athlete: a profile in that province and age, and one bench press result per entry. */
    private ReplacementServer.Account athlete(String name, String province, int age, int... reps) {
        ReplacementServer.Account account = server.newAccount();
        account.firstName = name;
        account.lastName = "Doe";
        account.profile = new JsonObject();
        JsonObject answers = new JsonObject();
        // The province answer is stored as a JSON string holding a name and a points value, while
        // the age is stored as a plain number string.
        answers.addProperty(UserManager.PREFERENCE_PROFILE_BASIC_INFO_STATE_PROVINCE, "{\"name\":\"" + province + "\",\"points\":0}");
        answers.addProperty(UserManager.PREFERENCE_PROFILE_BASIC_INFO_AGE, String.valueOf(age));
        account.profile.add("answers", answers);
        account.profile.addProperty("lifestyle_category", "fit");
        // A token is issued for this account so the results below are posted as this athlete and
        // not as the signed-in user.
        String token = server.issueToken(account);
        for (int rep : reps) {
            // Each rep count becomes one stamina bench press result, and blockingGet waits for the
            // server's answer before the next result is sent.
            NetworkManager.API.submitExercise(new PostSubmitExerciseRequest(Exercise.BENCH_PRESS, TestFormat.STAMINA, (long) rep, null, token)).blockingGet();
        }
        return account;
    }

    /** The rankings screen of a new user with these bench press results. */
    private LeaderboardScreenFragment openRankings(int... myReps) {
        // Billing reports a subscription before anything is opened, and it stays that way for the
        // rest of the test.
        Billing.setSubscribed(true);
        me = signIn();
        completeProfile();
        submitBenchPress(myReps);
        return showRankings();
    }

    /** Opens the leaderboard tab's rankings for the user signed in. */
    private LeaderboardScreenFragment showRankings() {
        home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra(HomeActivity.EXTRA_TAB, HomeActivity.BottomTabs.LEADERBOARD)).setup().get();
        // Compare-others opens the rankings. The wait covers both the fragment appearing and at
        // least one leader-board request, so later counts start from a request that has been made.
        home.findViewById(R.id.bLeaderboardOptionsCompareOthers).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof LeaderboardScreenFragment);
        waitFor(() -> leaderboardCalls().size() >= 1);
        return (LeaderboardScreenFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /**
     * Filters the recorded requests down to leader-board/ calls, keeping their JSON bodies in the
     * order they were sent.
     */
    private List<JsonObject> leaderboardCalls() {
        List<JsonObject> bodies = new ArrayList<>();
        // The server takes this same lock before it answers, so the request list cannot change
        // while it is being copied.
        synchronized (server.calls) {
            for (ReplacementServer.Call call : server.requests) {
                if (call.path.equals("leader-board/")) {
                    bodies.add(call.body);
                }
            }
        }
        return bodies;
    }

    /**
     * ViewPager keeps neighbouring pages attached, so the page is matched by its LeaderboardType
     * argument against the enum constant at that position, not by which page happens to have a
     * view.
     */
    private RecyclerView page(LeaderboardScreenFragment screen, int position) {
        ViewPager pager = screen.requireView().findViewById(R.id.vpLeaderboard);
        // Turning smooth scrolling off makes the page current at once, and the always-true wait
        // then returns at its first check.
        pager.setCurrentItem(position, false);
        waitFor(() -> true);
        for (Fragment page : screen.getChildFragmentManager().getFragments()) {
            if (page.getView() != null && com.pi.reperformance.models.LeaderboardType.values()[position]
                    == page.requireArguments().getSerializable("extra.LeaderboardType")) {
                return page.requireView().findViewById(R.id.rvLeaderboardRankings);
            }
        }
        throw new AssertionError("no page shown");
    }

    /**
     * Returns null when the row lacks that view, for example an ellipsis or footer row.
     */
    private static String text(View row, int id) {
        TextView text = row.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Compare-gym first starts ChooseGymActivity for a result. A gym is saved to preferences
     * before OK comes back, so the tab then goes on to GymLeaderboardActivity.
     */
    @Test
    public void theTabComparesWithTheGymOnceOneIsChosen() {
        signIn();
        completeProfile();
        home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra(HomeActivity.EXTRA_TAB, HomeActivity.BottomTabs.LEADERBOARD)).setup().get();
        home.findViewById(R.id.bLeaderboardOptionsCompareGym).performClick();
        Intent choose = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ChooseGymActivity.class.getName(), choose.getComponent().getClassName());
        GymManager.saveGymPreferences(new Gym("100 King St W, Toronto", "gym-toronto-core", "Core Fitness Toronto"));
        shadowOf(home).receiveResult(choose, Activity.RESULT_OK, null);
        waitFor(() -> true);
        assertEquals(GymLeaderboardActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void everyoneIsShownFirstWithTheUsersRowHighlightedAndTheTotal() {
        // Ann has the top result, so she takes rank 1, and the user's own row lands at index 2
        // among the three athletes.
        athlete("Ann", "Ontario", 30, 40);
        athlete("Bo", "Quebec", 50, 30);
        LeaderboardScreenFragment screen = openRankings();
        // On first opening, the rankings screen shows its introduction dialog.
        assertEquals(home.getString(R.string.leaderboard_introduction), dialogMessage());
        // Position 1 is the everyone page. Five items means three ranking rows, the ellipsis row
        // and the footer.
        RecyclerView everyone = page(screen, 1);
        // three rows, the ellipses the adapter puts after a list that holds the user, the footer
        waitFor(() -> everyone.getAdapter() != null && everyone.getAdapter().getItemCount() == 5);
        assertTrue(leaderboardCalls().stream().anyMatch(body -> body.get("group").getAsString().equals("everyone")));
        assertEquals("1", text(row(everyone, 0), R.id.tvRankPosition));
        assertEquals("Ann Doe", text(row(everyone, 0), R.id.tvRankName));
        View mine = row(everyone, 2);
        assertEquals("Alex Smith", text(mine, R.id.tvRankName));
        // The user's row is told apart by the userInGym colour on the name.
        assertEquals(ContextCompat.getColor(context, R.color.userInGym), ((TextView) mine.findViewById(R.id.tvRankName)).getCurrentTextColor());
        assertEquals("out of 3", text(row(everyone, 4), R.id.tvFooterOutOf));
        page(screen, 2);
        // Page 2 is titled with a province, here the user's province, Ontario.
        assertEquals("Ontario", ((TextView) screen.requireView().findViewById(R.id.tvLeaderboardTitle)).getText().toString());
    }

    /**
     * The user's 35 sits between Bo's 40 and Ann's 30, so the user is row 1 before filtering. The
     * footer's age filter must resend every page's request with filter_age set, which takes the
     * everyone list from 5 items to 4.
     */
    @Test
    public void theAgeFilterReloadsEveryPage() {
        athlete("Ann", "Ontario", 31, 30);
        athlete("Bo", "Ontario", 60, 40);
        LeaderboardScreenFragment screen = openRankings(35);
        RecyclerView everyone = page(screen, 1);
        waitFor(() -> everyone.getAdapter().getItemCount() == 5);
        // Counting the calls before the click lets only the requests sent by the reload be
        // checked.
        int before = leaderboardCalls().size();
        row(everyone, 4).findViewById(R.id.bFooterFilterAge).performClick();
        waitFor(() -> everyone.getAdapter().getItemCount() == 4);
        List<JsonObject> calls = leaderboardCalls().subList(before, leaderboardCalls().size());
        assertTrue(calls.stream().allMatch(body -> body.get("filter_age").getAsBoolean()));
        assertTrue(calls.stream().anyMatch(body -> body.get("group").getAsString().equals("everyone")));
        assertTrue(calls.stream().anyMatch(body -> body.get("group").getAsString().equals("nearby")));
        // Ann's row now stands where the user's stood
        assertEquals("Ann Doe", text(row(everyone, 1), R.id.tvRankName));
        assertNotEquals(ContextCompat.getColor(context, R.color.userInGym), ((TextView) row(everyone, 1).findViewById(R.id.tvRankName)).getCurrentTextColor());
    }

    /**
     * Eleven athletes posting 49 down to 39 reps take ranks 1 to 11 and push the user to rank 12.
     * The rows shown must then never repeat a rank, even though the adapter shows both the top of
     * the list and the user's row.
     */
    @Test
    public void aUserOutsideTheTopTenSeesEachRankOnce() {
        for (int i = 1; i <= 11; i++) {
            athlete("Athlete" + i, "Ontario", 30, 50 - i);
        }
        LeaderboardScreenFragment screen = openRankings();
        RecyclerView everyone = page(screen, 1);
        waitFor(() -> everyone.getAdapter() != null && everyone.getAdapter().getItemCount() > 1);
        java.util.Set<String> ranks = new java.util.HashSet<>();
        // The last item is the footer, so only the rows before it are checked, and the last of
        // those must be the user at rank 12.
        int rows = everyone.getAdapter().getItemCount() - 1;
        for (int i = 0; i < rows; i++) {
            assertTrue("rank shown twice", ranks.add(text(row(everyone, i), R.id.tvRankPosition)));
        }
        assertEquals("Alex Smith", text(row(everyone, rows - 1), R.id.tvRankName));
        assertEquals("12", text(row(everyone, rows - 1), R.id.tvRankPosition));
    }

    /**
     * Choosing bench press stamina in the filters screen reloads the list with scores in the
     * category column. A second choice, squat power, is expected to get a 404, after which the
     * screen reloads without any exercise.
     */
    @Test
    public void aTestFilterReloadsWithItsScoresAndA404ClearsIt() {
        athlete("Ann", "Ontario", 30, 40);
        LeaderboardScreenFragment screen = openRankings();
        RecyclerView everyone = page(screen, 1);
        waitFor(() -> everyone.getAdapter().getItemCount() == 4);
        row(everyone, 3).findViewById(R.id.bFooterFilterTest).performClick();
        // The filters activity is started from the fragment, but the start is recorded on the host
        // activity's shadow, which is also where its result is delivered.
        Intent filters = nextStartedForResult(screen);
        assertEquals(LeaderboardExerciseFiltersActivity.class.getName(), filters.getComponent().getClassName());
        Intent chosen = new Intent().putExtra("extra.FilterExercise", Exercise.BENCH_PRESS).putExtra("extra.FilterExerciseFormat", TestFormat.STAMINA);
        shadowOf(home).receiveResult(filters, Activity.RESULT_OK, chosen);
        // Two items, with the category column showing Ann's 40, show the filtered answer has
        // arrived.
        waitFor(() -> everyone.getAdapter().getItemCount() == 2 && text(row(everyone, 0), R.id.tvRankCategory).equals("40"));
        // The filter is sent as the exercise's lowercase name, "bench_press", in the latest
        // request body.
        assertEquals("bench_press", leaderboardCalls().get(leaderboardCalls().size() - 1).get("exercise").getAsString());
        row(everyone, 1).findViewById(R.id.bFooterFilterTest).performClick();
        Intent again = nextStartedForResult(screen);
        int before = leaderboardCalls().size();
        shadowOf(home).receiveResult(again, Activity.RESULT_OK,
                new Intent().putExtra("extra.FilterExercise", Exercise.SQUAT).putExtra("extra.FilterExerciseFormat", TestFormat.POWER));
        // After the squat request, the calls must include one with an exercise and a later one
        // without it, and the list must be back to 4 items.
        waitFor(() -> everyone.getAdapter().getItemCount() == 4
                && leaderboardCalls().stream().skip(before).anyMatch(body -> body.has("exercise"))
                && leaderboardCalls().stream().skip(before).anyMatch(body -> !body.has("exercise")));
    }

    /**
     * Polls because the fragment may start the activity some time after the click returns.
     */
    private Intent nextStartedForResult(LeaderboardScreenFragment screen) {
        waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        return shadowOf(home).getNextStartedActivityForResult().intent;
    }

    /**
     * With no Facebook token set, the friends page at position 0 must show the Facebook account
     * error in its error text.
     */
    @Test
    public void theFriendsPageWithoutAFacebookSessionSaysSo() {
        LeaderboardScreenFragment screen = openRankings();
        ViewPager pager = screen.requireView().findViewById(R.id.vpLeaderboard);
        pager.setCurrentItem(0, false);
        waitFor(() -> true);
        LeaderboardFacebookPageFragment friends = null;
        for (Fragment page : screen.getChildFragmentManager().getFragments()) {
            if (page instanceof LeaderboardFacebookPageFragment) {
                friends = (LeaderboardFacebookPageFragment) page;
            }
        }
        TextView message = friends.requireView().findViewById(R.id.tvLeaderboardError);
        waitFor(() -> message.isShown());
        assertEquals(home.getString(R.string.error_facebook_account), message.getText().toString());
    }

    /** The Friends page of a user signed in with Facebook, and its token's permissions; Sam is a Facebook friend. */
    private LeaderboardFacebookPageFragment friendsPage(String... permissions) {
        // Sam's Facebook id differs from the user's fb-1001, and that id is what links the two as
        // friends on the server.
        athlete("Sam", "Ontario", 30, 50).facebookId = "fb-1002";
        Billing.setSubscribed(true);
        me = signIn();
        me.facebookId = "fb-1001";
        completeProfile();
        // The token is issued to the user's Facebook id, with only the permissions the caller
        // passes in.
        com.facebook.AccessToken.setCurrentAccessToken(new com.facebook.AccessToken("fb-token", context.getString(R.string.facebook_app_id),
                "fb-1001", java.util.Arrays.asList(permissions), null, null, null, null, null, null));
        LeaderboardScreenFragment screen = showRankings();
        page(screen, 0);
        return (LeaderboardFacebookPageFragment) screen.getChildFragmentManager().getFragments().stream()
                .filter(page -> page instanceof LeaderboardFacebookPageFragment).findFirst().get();
    }

    /**
     * With user_friends granted, the friends group is requested. Sam's 50 reps rank above the
     * user, and the footer counts two people.
     */
    @Test
    public void theFriendsPageRanksTheUsersFacebookFriends() {
        LeaderboardFacebookPageFragment friends = friendsPage("public_profile", "user_friends");
        RecyclerView list = friends.requireView().findViewById(R.id.rvLeaderboardRankings);
        // Sam, the user, the ellipses, the footer
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertTrue(leaderboardCalls().stream().anyMatch(body -> body.get("group").getAsString().equals("friends")));
        assertEquals("Sam Doe", text(row(list, 0), R.id.tvRankName));
        assertEquals("Alex Smith", text(row(list, 1), R.id.tvRankName));
        assertEquals("out of 2", text(row(list, 3), R.id.tvFooterOutOf));
    }

    /**
     * Without user_friends, the page shows the friends error and relabels its reload button to ask
     * again. The click starts FacebookActivity, and a granted login with user_friends is then
     * handed straight to the fragment, which must load the friends ranking.
     */
    @Test
    public void withoutTheFriendsPermissionThePageAsksFacebookForItThenRanksTheFriends() {
        LeaderboardFacebookPageFragment friends = friendsPage("public_profile");
        TextView message = friends.requireView().findViewById(R.id.tvLeaderboardError);
        waitFor(() -> message.isShown() && message.getText().toString().equals(home.getString(R.string.error_facebook_friends)));
        TextView update = friends.requireView().findViewById(R.id.bLeaderboardReload);
        assertEquals(home.getString(R.string.facebook_update_permissions), update.getText().toString());
        update.performClick();
        Intent login = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(com.facebook.FacebookActivity.class.getName(), login.getComponent().getClassName());
        com.facebook.AccessToken granted = new com.facebook.AccessToken("fb-token-2", context.getString(R.string.facebook_app_id), "fb-1001",
                java.util.Arrays.asList("public_profile", "user_friends"), null, null, null, null, null, null);
        // The SDK's current profile is set to the user's Facebook id before the login result is
        // handed over.
        com.facebook.Profile.setCurrentProfile(new com.facebook.Profile("fb-1001", "Alex", null, "Smith", "Alex Smith", null));
        // The result is passed directly to the fragment using the SDK's Login request code, the
        // code the Facebook callback manager listens for.
        friends.onActivityResult(com.facebook.internal.CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK,
                com.facebook.login.FacebookLoginResults.granted(granted));
        RecyclerView list = friends.requireView().findViewById(R.id.rvLeaderboardRankings);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Sam Doe", text(row(list, 0), R.id.tvRankName));
    }

    /**
     * The gym is set both in local preferences and on the server account before the gym
     * leaderboard opens. Picking the bench press stamina format must show the gym ranking with a
     * gym-group request, and the edit icon must reopen ChooseGymActivity.
     */
    @Test
    public void theGymLeaderboardListsTheTestsAndAFormatShowsTheGymsRanking() throws Exception {
        GymManager.saveGymPreferences(new Gym("100 King St W, Toronto", "gym-toronto-core", "Core Fitness Toronto"));
        me = signIn();
        completeProfile();
        me.gym = new java.util.LinkedHashMap<>();
        me.gym.put("region", "100 King St W, Toronto");
        me.gym.put("place_id", "gym-toronto-core");
        me.gym.put("name", "Core Fitness Toronto");
        submitBenchPress(25);
        GymLeaderboardActivity gym = Robolectric.buildActivity(GymLeaderboardActivity.class).setup().get();
        assertEquals("Core Fitness Toronto", ((TextView) gym.findViewById(R.id.tvGymLeaderboardName)).getText().toString());
        RecyclerView filters = gym.findViewById(R.id.rvExerciseFilters);
        int bench = 0;
        while (!context.getString(R.string.exercise_bench_press).equals(text(row(filters, bench), R.id.tvFilterTest))) {
            bench++;
        }
        // In the filter list, a format row directly follows its exercise's title row, so bench + 1
        // is the bench press stamina entry.
        assertEquals(context.getString(R.string.stamina), text(row(filters, bench + 1), R.id.tvFilterTestFormat));
        row(filters, bench + 1).performClick();
        waitFor(() -> gym.getSupportFragmentManager().findFragmentById(R.id.vGymLeaderboardContent) instanceof GymLeaderboardFragment);
        RecyclerView ranking = gym.getSupportFragmentManager().findFragmentById(R.id.vGymLeaderboardContent).requireView().findViewById(R.id.rvLeaderboardRankings);
        waitFor(() -> ranking.getAdapter() != null && ranking.getAdapter().getItemCount() >= 2);
        assertEquals("gym", leaderboardCalls().get(leaderboardCalls().size() - 1).get("group").getAsString());
        gym.findViewById(R.id.ivGymLeaderboardEdit).performClick();
        assertEquals(ChooseGymActivity.class.getName(), shadowOf(gym).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Tapping Ann's ranking row starts AthleteProfileActivity with her Ranking parcelled under
     * extra.ranking, and that ranking carries her user id.
     */
    @Test
    public void aPublicRowOpensTheAthletesProfile() {
        ReplacementServer.Account ann = athlete("Ann", "Ontario", 30, 40);
        LeaderboardScreenFragment screen = openRankings();
        RecyclerView everyone = page(screen, 1);
        waitFor(() -> everyone.getAdapter().getItemCount() == 4);
        row(everyone, 0).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(AthleteProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann.id, ((Ranking) profile.getParcelableExtra("extra.ranking")).getUserId());
    }
}
