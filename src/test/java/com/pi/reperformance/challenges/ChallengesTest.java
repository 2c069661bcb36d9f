/*
 * Drives the challenges screens against the replacement server. It covers the list, a challenge's
 * own screen (a gym ranking for the challenge at position 2, a leaderboard otherwise), the details
 * page, joining and leaving, and the prompt to choose a gym. The tests share one controller,
 * screen and account. open() signs in only when no account is set yet, so a test that signs in its
 * own account first keeps it. openChallenge builds on open() by tapping a row and waiting for
 * whichever fragment replaces the content frame. Rows are read through the base class's row(),
 * which scrolls the row into view and waits for its holder.
 */
package com.pi.reperformance.challenges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pi.reperformance.AppTest;
import com.pi.reperformance.R;
import com.pi.reperformance.challenges.details.ChallengeDetailsFragment;
import com.pi.reperformance.challenges.gyms.ChallengeGymsFragment;
import com.pi.reperformance.challenges.leaderboard.ChallengeLeaderboardFragment;
import com.pi.reperformance.gym.ChooseGymActivity;
import com.pi.reperformance.managers.GymManager;
import com.pi.reperformance.managers.UserManager;
import com.pi.reperformance.models.Exercise;
import com.pi.reperformance.models.Gym;
import com.pi.reperformance.models.TestFormat;
import com.pi.reperformance.network.NetworkManager;
import com.pi.reperformance.network.models.requests.PostSubmitExerciseRequest;
import com.pi.reperformance.stubs.ReplacementServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;

public class ChallengesTest extends AppTest {
    private ActivityController<ChallengesActivity> controller;
    private ChallengesActivity screen;
    /**
     * Set by open() unless the test signed in first; assertions read its joined challenges.
     */
    private ReplacementServer.Account account;

    private RecyclerView open() {
        if (account == null) {
            account = signIn();
        }
        controller = Robolectric.buildActivity(ChallengesActivity.class).setup();
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.rvChallenges);
        // Waiting for all five entries means the first fetch has been bound to the list, not just
        // that an adapter exists.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        return list;
    }

    private Fragment shown() {
        // The fragment now in the content frame; moving between the challenge screens replaces it.
        return screen.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens a challenge's own screen from the list; its list's first row is the challenge. */
    private RecyclerView openChallenge(int position) {
        RecyclerView list = open();
        row(list, position).performClick();
        waitFor(() -> shown() instanceof ChallengeLeaderboardFragment || shown() instanceof ChallengeGymsFragment);
        // A gym challenge shows its gyms in a different list view than a leaderboard does, so the
        // id follows the fragment that came up.
        int listId = shown() instanceof ChallengeGymsFragment ? R.id.rvChallengeDetails : R.id.rvChallenges;
        RecyclerView detail = shown().requireView().findViewById(listId);
        // At least one row must be bound: the challenge's own header at position 0.
        waitFor(() -> detail.getAdapter() != null && detail.getAdapter().getItemCount() > 0);
        return detail;
    }

    @Test
    public void theListShowsEachChallengeRefreshesAndSurvivesRotation() throws Exception {
        RecyclerView list = open();
        assertEquals("Squat Week", text(row(list, 0), R.id.tvTitle));
        assertEquals("Most squats in a week", text(row(list, 0), R.id.tvSubtitle));
        assertEquals("0 joined", text(row(list, 0), R.id.tvNumPeopleJoined));
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = screen.findViewById(R.id.srlRefresh);
        // Earlier list fetches are counted first, so the refresh is recognised by a new call and
        // not by the one made when the screen opened.
        long before = server.calls.stream().filter("GET challenges/"::equals).count();
        // The refresh listener is read by reflection from the layout and called directly, in place
        // of a swipe gesture.
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> server.calls.stream().filter("GET challenges/"::equals).count() > before);
        // Recreating the activity, as a rotation does, must rebuild the list with all five
        // challenges.
        controller.recreate();
        screen = controller.get();
        RecyclerView again = screen.findViewById(R.id.rvChallenges);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getItemCount() == 5);
    }

    @Test
    public void aPersonalChallengeShowsItsHeaderOverItsRankings() {
        // This account joins challenge 1 but submits nothing. It raises the joined count to 1 but
        // adds no ranking row, so row 1 is the empty-leaderboard message.
        ReplacementServer.Account rival = server.newAccount();
        rival.firstName = "Ann";
        rival.joinedChallenges.add(1L);
        RecyclerView detail = openChallenge(0);
        View header = row(detail, 0);
        assertEquals("Squat Week", text(header, R.id.tvTitle));
        assertEquals(screen.getString(R.string.challenges_join), text(header, R.id.bAction));
        assertEquals("1 joined", text(header, R.id.tvNumPeopleJoined));
        assertTrue(server.calls.contains("GET challenges/1/leaderboard/"));
        assertEquals(screen.getString(R.string.challenges_empty_leaderboard_message), text(row(detail, 1), android.R.id.text1, true));
    }

    /**
     * Casts the row itself to a text view, for rows that are a single text view, such as the empty
     * message; the id argument is not used.
     */
    private static String text(View row, int id, boolean itself) {
        return ((TextView) row).getText().toString();
    }

    @Test
    public void onlyTheUsersOwnRowIsHighlightedWhenTheRankingsScroll() {
        // Twelve rivals join challenge 1 and submit 1 to 12 endurance squats each. The signed-in
        // user's 50 then puts them at row 1, just under the header.
        for (int i = 1; i <= 12; i++) {
            ReplacementServer.Account rival = server.newAccount();
            rival.firstName = "Rival" + i;
            rival.joinedChallenges.add(1L);
            NetworkManager.API.submitExercise(new PostSubmitExerciseRequest(Exercise.SQUAT, TestFormat.ENDURANCE, (long) i, null, server.issueToken(rival))).blockingGet();
        }
        // Signing in after the rivals makes this the account that open() keeps and that the
        // highlight refers to.
        account = signIn();
        account.joinedChallenges.add(1L);
        NetworkManager.API.submitExercise(new PostSubmitExerciseRequest(Exercise.SQUAT, TestFormat.ENDURANCE, 50L, null, UserManager.INSTANCE.getToken())).blockingGet();
        RecyclerView detail = openChallenge(0);
        int highlight = ContextCompat.getColor(context, R.color.userInGym);
        assertEquals(highlight, ((TextView) row(detail, 1).findViewById(R.id.tvRankName)).getCurrentTextColor());
        // Scrolling to the end in 40-pixel steps makes rows be reused for other entries. The loop
        // stops once the list can scroll no further down.
        while (detail.canScrollVertically(1)) {
            detail.scrollBy(0, 40);
        }
        for (int i = 0; i < detail.getChildCount(); i++) {
            TextView name = detail.getChildAt(i).findViewById(R.id.tvRankName);
            if (name != null) {
                // No name on screen after the scroll may keep the highlight colour; the name is
                // passed as the failure message so the wrong row can be identified.
                assertNotEquals(name.getText().toString(), highlight, name.getCurrentTextColor());
            }
        }
    }

    @Test
    public void aGymChallengeRanksTheGymsAndAGymOpensItsLeaderboard() {
        ReplacementServer.Account member = server.newAccount();
        // A member whose gym map has a place_id and who joined challenge 3 puts one gym in the
        // ranking. Row 0 is the header, so that gym is row 1.
        member.gym = new LinkedHashMap<>();
        member.gym.put("region", "x");
        member.gym.put("place_id", "gym-toronto-iron");
        member.gym.put("name", "Iron Works Gym");
        member.joinedChallenges.add(3L);
        // Position 2 in the list is challenge 3, the gym challenge.
        RecyclerView gyms = openChallenge(2);
        assertEquals("Iron Works Gym", text(row(gyms, 1), R.id.tvGym));
        row(gyms, 1).performClick();
        waitFor(() -> shown() instanceof ChallengeLeaderboardFragment);
        // Tapping a gym must fetch challenge 3's leaderboard with a gym_id query parameter, so the
        // gym's own rankings are shown.
        waitFor(() -> server.requests.stream().anyMatch(call -> call.path.equals("challenges/3/leaderboard/") && call.query.containsKey("gym_id")));
    }

    @Test
    public void theInfoIconShowsTheDetails() {
        RecyclerView detail = openChallenge(0);
        row(detail, 0).findViewById(R.id.ivInfo).performClick();
        waitFor(() -> shown() instanceof ChallengeDetailsFragment);
        assertEquals("Do as many squats as you can at your endurance weight this week.",
                ((TextView) shown().requireView().findViewById(R.id.tvDescription)).getText().toString());
        assertEquals(screen.getString(R.string.exercise_squat), ((TextView) shown().requireView().findViewById(R.id.tvExercise)).getText().toString());
        String dates = ((TextView) shown().requireView().findViewById(R.id.tvDate)).getText().toString();
        // The dates are checked only for their shape: a start, "to", an end, then a 12-hour time
        // with am or pm.
        assertTrue(dates, dates.matches(".+ to .+ at \\d{1,2}:\\d\\d[ap]m"));
    }

    @Test
    public void joiningThenLeavingUpdatesTheButtonAndTheCount() {
        RecyclerView detail = openChallenge(0);
        row(detail, 0).findViewById(R.id.bAction).performClick();
        // The button text changes only after the join request returns, so the count is read only
        // after that.
        waitFor(() -> text(row(detail, 0), R.id.bAction).equals(screen.getString(R.string.challenges_leave)));
        assertEquals("1 joined", text(row(detail, 0), R.id.tvNumPeopleJoined));
        assertTrue(account.joinedChallenges.contains(1L));
        // The join is also logged to analytics: an event named reperformance_event with category
        // Join and the challenge's title as its label.
        assertTrue(FirebaseAnalytics.getInstance(context).events.stream().anyMatch(event -> "reperformance_event".equals(event.first)
                && "Join".equals(event.second.getString("category")) && "Squat Week".equals(event.second.getString("label"))));
        row(detail, 0).findViewById(R.id.bAction).performClick();
        // Leaving asks for confirmation first; button1 is the dialog's positive button.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> text(row(detail, 0), R.id.bAction).equals(screen.getString(R.string.challenges_join)));
        assertEquals("0 joined", text(row(detail, 0), R.id.tvNumPeopleJoined));
        assertFalse(account.joinedChallenges.contains(1L));
    }

    @Test
    public void aGymChallengeWithoutAGymOffersToChooseOne() {
        RecyclerView gyms = openChallenge(2);
        // The signed-in account has no gym, so acting on the gym challenge shows the non-member
        // error, and confirming it opens gym selection.
        row(gyms, 0).findViewById(R.id.bAction).performClick();
        assertEquals(screen.getString(R.string.challenges_gym_non_member_error), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(ChooseGymActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void anEndedChallengeHasNoActionButton() {
        RecyclerView detail = openChallenge(4);
        // isShown is false when the button or any of its parents is hidden.
        assertFalse(row(detail, 0).findViewById(R.id.bAction).isShown());
    }
}
