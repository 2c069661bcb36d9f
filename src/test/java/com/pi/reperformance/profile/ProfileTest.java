/*
 * Drives the profile area end to end under Robolectric: the profile tab list, the question screens
 * for each ProfileCategory, the lifestyle score bands, profile upload, the update reminder job,
 * achievements, logout and the Our Value screens. Private helpers build activities through
 * ActivityController, answer list questions by clicking each SpinnerEditText and picking from its
 * dialog, and read text out of RecyclerView rows. Most tests sign in through AppTest first, then
 * check the outcome both on screen and in UserManager or PreferencesManager state. The home field
 * is set only by openProfileTab, so that helper must run before any assertion that reads home.
 */
package com.pi.reperformance.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pi.reperformance.AppTest;
import com.pi.reperformance.R;
import com.pi.reperformance.home.HomeActivity;
import com.pi.reperformance.managers.PreferencesManager;
import com.pi.reperformance.managers.UserManager;
import com.pi.reperformance.models.Lifestyle;
import com.pi.reperformance.models.ProfileCategory;
import com.pi.reperformance.ourvalue.EndorsementFragment;
import com.pi.reperformance.ourvalue.OurValueFragment;
import com.pi.reperformance.profile.achievements.AchievementsActivity;
import com.pi.reperformance.profile.questions.ProfileQuestionsActivity;
import com.pi.reperformance.reminders.UpdateProfileJob;
import com.pi.reperformance.splash.SplashActivity;
import com.pi.reperformance.stubs.ReplacementServer;
import com.pi.reperformance.views.SpinnerEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class ProfileTest extends AppTest {
    private HomeActivity home;

    /**
     * Starts HomeActivity with PROFILE as EXTRA_TAB and returns the profile list, so the row
     * indexes used by the tests are adapter positions in that list. It also stores the activity in
     * home.
     */
    private RecyclerView openProfileTab() {
        home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra(HomeActivity.EXTRA_TAB, HomeActivity.BottomTabs.PROFILE)).setup().get();
        waitFor(() -> true);
        return home.findViewById(R.id.rvProfile);
    }

    /**
     * A missing id or a view that is not a TextView makes the test fail with an exception rather
     * than return empty text.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The controller is returned still running, so callers can tap Done and then drive pause, stop
     * and destroy themselves.
     */
    private static ActivityController<ProfileQuestionsActivity> questions(ProfileCategory category) {
        ActivityController<ProfileQuestionsActivity> controller = Robolectric.buildActivity(ProfileQuestionsActivity.class,
                new Intent().putExtra(ProfileQuestionsActivity.EXTRA_OPTION_SELECTED, category)).setup();
        waitFor(() -> true);
        return controller;
    }

    /**
     * Searches depth first in child order. A SpinnerEditText is added without looking inside it,
     * and any view that is not a group adds nothing.
     */
    private static List<SpinnerEditText> spinners(View view) {
        List<SpinnerEditText> found = new ArrayList<>();
        if (view instanceof SpinnerEditText) {
            found.add((SpinnerEditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(spinners(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** Answers every list question of a section with its option at that index, as a user taps them. */
    private static void answerAll(ProfileCategory category, int option) {
        ActivityController<ProfileQuestionsActivity> controller = questions(category);
        // Only list questions are answered here. Plain text fields in the section stay as they
        // are.
        for (SpinnerEditText field : spinners(controller.get().findViewById(R.id.flProfileContent))) {
            field.performClick();
            // The index is clamped to the last item, so a large option such as 99 picks the final
            // choice of every list. A list of four items gets index 3, and a list of two gets
            // index 1.
            chooseInDialog(field.getItems().get(Math.min(option, field.getItems().size() - 1)).getName());
        }
        controller.get().findViewById(R.id.bProfileDone).performClick();
        // The screen is torn down before the caller opens the next section, so each call works on
        // a fresh activity.
        controller.pause().stop().destroy();
    }

    /**
     * Fills every basic-info field. The province is chosen after the country because the province
     * list follows the selected country.
     */
    private static void fillBasicInfo(ProfileQuestionsActivity screen) {
        ((EditText) screen.findViewById(R.id.etProfileHeight)).setText("511");
        ((EditText) screen.findViewById(R.id.etProfileWeight)).setText("180");
        ((EditText) screen.findViewById(R.id.etProfileAge)).setText("31");
        // Each of these fields opens a choice dialog when clicked, and chooseInDialog picks the
        // entry by its shown name.
        screen.findViewById(R.id.spProfileGender).performClick();
        chooseInDialog("female");
        screen.findViewById(R.id.spProfileWorkoutLocation).performClick();
        chooseInDialog("Home Gym");
        screen.findViewById(R.id.spProfileCountry).performClick();
        chooseInDialog("Canada");
        screen.findViewById(R.id.spProfileStateProvince).performClick();
        chooseInDialog("Ontario");
    }

    @Test
    public void profileTabListsTheLifestyleSectionsCreditsAndRows() {
        signIn();
        RecyclerView list = openProfileTab();
        // With no answers stored yet, row 0 is the lifestyle header and shows the not-applicable
        // text in place of a lifestyle title. The basic section in row 1 has no check mark.
        assertEquals(home.getString(R.string.not_applicable), text(row(list, 0), R.id.tvProfileHeaderLifestyleCategory));
        assertEquals(home.getString(R.string.profile_category_basic), text(row(list, 1), R.id.tvProfileTitle));
        assertFalse(row(list, 1).findViewById(R.id.ivProfileCheck).isShown());
        // The credits text fills in after the list appears, so the test waits for it to become
        // non-empty before comparing.
        waitFor(() -> text(row(list, 6), R.id.tvProfileCredits).length() > 0);
        assertEquals("1", text(row(list, 6), R.id.tvProfileCredits));
        assertEquals("Worth $0.10", text(row(list, 6), R.id.tvProfileDollarValue));
        assertEquals(home.getString(R.string.logout), text(row(list, 10), R.id.bProfileLogout));
    }

    @Test
    public void answeringEveryQuestionGivesALifestyleShownInTheHeader() {
        signIn();
        ActivityController<ProfileQuestionsActivity> basic = questions(ProfileCategory.BASIC_INFO);
        fillBasicInfo(basic.get());
        // A height typed as the digits 511 is shown as feet and inches, 5'11".
        assertEquals("5'11\"", ((EditText) basic.get().findViewById(R.id.etProfileHeight)).getText().toString());
        basic.get().findViewById(R.id.bProfileDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(basic.get()).getResultCode());
        basic.pause().stop().destroy();
        // Option 99 picks the last choice of every list in the three scored sections, and the test
        // expects that to yield the ELITE band.
        for (ProfileCategory category : new ProfileCategory[]{ProfileCategory.EXERCISE, ProfileCategory.LIFE_STYLE, ProfileCategory.NUTRITION}) {
            answerAll(category, 99);
        }
        assertTrue(UserManager.isProfileComplete());
        assertEquals(Lifestyle.ELITE, UserManager.INSTANCE.getLifestyle());
        RecyclerView list = openProfileTab();
        assertEquals(home.getString(R.string.ld_elite_title), text(row(list, 0), R.id.tvProfileHeaderLifestyleCategory));
        // Once every section is answered, row 4 shows its completion check mark.
        assertTrue(row(list, 4).findViewById(R.id.ivProfileCheck).isShown());
    }

    @Test
    public void lifestyleBandsAtTheScoreCeilings() {
        completeProfile();
        // Each pair is a score total and the expected index into Lifestyle.values(). The pairs
        // straddle the band edges: 58 gives band 0 and 59 band 1, 108 band 1 and 109 band 2, 147
        // band 2 and 148 band 3.
        int[][] totals = {{58, 0}, {59, 1}, {108, 1}, {109, 2}, {147, 2}, {148, 3}};
        // The scored keys of all three sections go into one list, so every scored answer is
        // rewritten on each pass.
        List<String> scored = new ArrayList<>(UserManager.PREFERENCE_PROFILE_EXERCISE_KEYS);
        scored.addAll(UserManager.PREFERENCE_PROFILE_LIFESTYLE_KEYS);
        scored.addAll(UserManager.PREFERENCE_PROFILE_NUTRITION_KEYS);
        for (int[] total : totals) {
            for (int i = 0; i < scored.size(); i++) {
                // Only the first key carries points and every other key is stored with zero, so
                // the summed score equals total[0]. For the pair {109, 2}, the first answer holds
                // 109 and the rest hold 0.
                int points = i == 0 ? total[0] : 0;
                PreferencesManager.getPreferences().edit().putString(scored.get(i), "{\"name\":\"x\",\"points\":" + points + "}").apply();
            }
            // The message carries the total, so a failure names the boundary that broke.
            assertEquals("total " + total[0], Lifestyle.values()[total[1]], UserManager.INSTANCE.getLifestyle());
        }
    }

    @Test
    public void answersSurviveLeavingAndReopeningAndTheProvincesFollowTheCountry() {
        signIn();
        ActivityController<ProfileQuestionsActivity> basic = questions(ProfileCategory.BASIC_INFO);
        fillBasicInfo(basic.get());
        // The screen is destroyed without tapping Done. The reopened screen below still shows the
        // weight and province, so answers persist without Done.
        basic.pause().stop().destroy();
        ActivityController<ProfileQuestionsActivity> reopened = questions(ProfileCategory.BASIC_INFO);
        // left and come back to before the country changes
        reopened.pause().stop();
        // Restart and resume run the screen's return path, which must keep the fields before the
        // country is changed.
        reopened.restart().resume();
        ProfileQuestionsActivity again = reopened.get();
        assertEquals("180", ((EditText) again.findViewById(R.id.etProfileWeight)).getText().toString());
        assertEquals("Ontario", ((EditText) again.findViewById(R.id.spProfileStateProvince)).getText().toString());
        SpinnerEditText province = again.findViewById(R.id.spProfileStateProvince);
        assertEquals("Alberta", province.getItems().get(0).getName());
        again.findViewById(R.id.spProfileCountry).performClick();
        chooseInDialog("United States");
        // Choosing another country clears the province text and swaps the province list, so its
        // first entry changes from Alberta to Alabama.
        assertEquals("", province.getText().toString());
        assertEquals("Alabama", province.getItems().get(0).getName());
    }

    @Test
    public void aCompleteProfileIsUploadedWhenTheTabStarts() {
        ReplacementServer.Account account = signIn();
        completeProfile();
        openProfileTab();
        // Opening the tab starts the upload. The test waits until the fake server holds the
        // profile and UserManager records it as submitted.
        waitFor(() -> account.profile != null && UserManager.hasProfileHasBeenSubmitted());
        assertEquals(3, UserManager.getLastUploadedProfileVersion());
        assertNotNull(account.profile.get("lifestyle_category"));
    }

    @Test
    public void doneSchedulesTheReminderWhichNotifiesAndOpensTheApp() throws Exception {
        signIn();
        ProfileQuestionsActivity screen = questions(ProfileCategory.NUTRITION).get();
        // Done schedules the reminder even though nothing was answered in this section.
        screen.findViewById(R.id.bProfileDone).performClick();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // The delay is read back from the scheduler's pending job, so the check covers what was
        // actually scheduled.
        assertEquals(UpdateProfileJob.REMINDER_DELAY_MSEC, scheduler.getPendingJob(UpdateProfileJob.JOB_ID).getMinLatencyMillis());
        // The job is started directly instead of waiting out the delay. Its single notification
        // must open SplashActivity.
        Robolectric.setupService(UpdateProfileJob.class).onStartJob(null);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Intent opened = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void achievementsShowTheirGroupsAndExpandToTheirEntries() {
        signIn();
        ActivityController<AchievementsActivity> controller;
        synchronized (server.calls) { // the server answers only once the screen is left
            controller = Robolectric.buildActivity(AchievementsActivity.class).setup().pause().stop();
        }
        // Restart and resume bring the screen back after the delayed reply, and the list must
        // still be filled from that reply.
        controller.restart().resume();
        AchievementsActivity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.rvAchievements);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(9, list.getAdapter().getItemCount()); // eight groups and the divider
        assertEquals(screen.getString(R.string.achievement_loyalty), text(row(list, 6), R.id.tvAchievementTitle));
        // Tapping the loyalty group in row 6 expands it in place and the count grows to ten, so
        // the group holds one entry, the daily visit, shown in row 7. A second tap collapses it
        // back to nine.
        row(list, 6).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals(screen.getString(R.string.achievement_daily_visit), text(row(list, 7), R.id.tvAchievementItemTitle));
        assertEquals("1", text(row(list, 7), R.id.tvAchievementItemRewards));
        row(list, 6).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 9);
    }

    @Test
    public void logoutClearsTheSessionButTheKeptFlagsAndOpensLoginAsANewTask() {
        signIn();
        // A viewed-screen flag is stored before logout so the test can check that it survives.
        UserManager.setViewedScreen(UserManager.PREFERENCE_REPORT_CARD_VIEWED);
        // A Firebase user is signed in with a custom token so the last assertion can show that
        // logout signs it out.
        com.google.firebase.auth.FirebaseAuth.getInstance().signInWithCustomToken("e30.eyJ1aWQiOiIxIn0.");
        RecyclerView list = openProfileTab();
        row(list, 10).findViewById(R.id.bProfileLogout).performClick();
        Intent login = shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals(com.pi.reperformance.login.LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags must match exactly: new task and clear task, and nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertEquals("", UserManager.INSTANCE.getToken());
        assertNull(UserManager.INSTANCE.getUserId());
        // At least one preference key beginning with the report-card-viewed name must remain after
        // the session is cleared.
        assertTrue(PreferencesManager.getPreferences().getAll().keySet().stream().anyMatch(key -> key.startsWith(UserManager.PREFERENCE_REPORT_CARD_VIEWED)));
        assertNull(com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void ourValueSlidesInAndItsEndorsementsOpen() {
        signIn();
        RecyclerView list = openProfileTab();
        // Row 9 holds the button that opens Our Value in the home content container. Its first row
        // then replaces it with the endorsement fragment.
        row(list, 9).findViewById(R.id.bProfileButton).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof OurValueFragment);
        RecyclerView values = home.findViewById(R.id.rvOurValue);
        row(values, 0).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof EndorsementFragment);
    }
}
