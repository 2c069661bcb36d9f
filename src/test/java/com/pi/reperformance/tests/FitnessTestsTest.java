/*
 * Walks the fitness-test flow: the tests tab of HomeActivity, the TestActivity description, and
 * TestSetupActivity from choosing a format and video option, through entering a result, to the
 * score board. It also covers a recording, its upload and its deletion. startSetup signs in,
 * completes the profile and builds the setup screen for one Exercise, keeping its controller so
 * tests can stop and restart it. The view helpers all read the setup field, so they need
 * startSetup or openSetup first. Results land on the ReplacementServer account, where tests read
 * the submitted scores, and server.calls lists the requests made.
 */
package com.pi.reperformance.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pi.reperformance.AppTest;
import com.pi.reperformance.R;
import com.pi.reperformance.challenges.ChallengesActivity;
import com.pi.reperformance.home.HomeActivity;
import com.pi.reperformance.models.Exercise;
import com.pi.reperformance.stubs.ReplacementServer;
import com.pi.reperformance.subscription.UpgradeActivity;
import com.pi.reperformance.tests.setup.MileRunInputFragment;
import com.pi.reperformance.tests.setup.ScoreBoardFragment;
import com.pi.reperformance.tests.setup.TestSetupActivity;
import com.pi.reperformance.tests.setup.WeightInputFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class FitnessTestsTest extends AppTest {
    /**
     * Kept so tests can pause, stop, restart and resume the setup screen, for example to leave it
     * while work is running.
     */
    private ActivityController<TestSetupActivity> controller;
    private TestSetupActivity setup;
    /**
     * The signed-in account. The score and video id of each submitted result are read from its
     * submissions list.
     */
    private ReplacementServer.Account account;

    /**
     * The screen is built but nothing else is run. The weights test relies on this, because it
     * must stop the screen before the server answers.
     */
    private void startSetup(Exercise exercise) {
        account = signIn();
        completeProfile();
        controller = Robolectric.buildActivity(TestSetupActivity.class,
                new Intent(context, TestSetupActivity.class).putExtra(TestSetupActivity.EXTRA_TEST, exercise)).setup();
        setup = controller.get();
    }

    /**
     * Adds one pass of waitFor after startSetup, for tests that need the first screen settled.
     */
    private TestSetupActivity openSetup(Exercise exercise) {
        startSetup(exercise);
        waitFor(() -> true);
        return setup;
    }

    /**
     * The fragment in content_layout tells which step the setup has reached: format choice, input
     * or score board.
     */
    private Fragment shown() {
        return setup.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /**
     * setChecked reaches the RadioGroup's change listener just as a tap would, so the setup
     * updates its Next button.
     */
    private void check(int id) {
        ((RadioButton) setup.findViewById(id)).setChecked(true);
        waitFor(() -> true);
    }

    /**
     * setText fires the field's text watchers, so validation runs again after each field is typed.
     */
    private void type(int id, String text) {
        ((EditText) setup.findViewById(id)).setText(text);
        waitFor(() -> true);
    }

    private void okDialog() {
        // The dialog may appear after queued work runs, so the test waits for it to show before
        // pressing its positive button.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> true);
    }

    /** The mile run, outdoors and without video, up to the input screen. */
    private void toMileRunInput() {
        openSetup(Exercise.MILE_RUN);
        // Choosing both an outdoor format and no video enables Next. A confirmation dialog must be
        // accepted before the input step appears.
        check(R.id.fmrf_rb_outdoor);
        check(R.id.fmrf_rb_no_video);
        setup.findViewById(R.id.ats_btn_next).performClick();
        okDialog();
        waitFor(() -> shown() instanceof MileRunInputFragment);
    }

    /**
     * The third field is taken as hundredths of a second: "50" becomes 500 ms in the submitted
     * score.
     */
    private void submitMile(String minutes, String seconds, String hundredths) {
        type(R.id.fmri_et_minutes, minutes);
        type(R.id.fmri_et_seconds, seconds);
        type(R.id.fmri_et_milliseconds, hundredths);
        setup.findViewById(R.id.ats_btn_submit).performClick();
    }

    private String text(int id) {
        return ((TextView) setup.findViewById(id)).getText().toString();
    }

    @Test
    public void testsTabShowsCreditsAndSixTestsAndOpensChallenges() {
        signIn();
        completeProfile();
        // Built without EXTRA_TAB, so the screen opens on its default tab, which shows the tests
        // and the credit balance.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> ((TextView) home.findViewById(R.id.tvCredits)).getText().length() > 0);
        assertEquals(home.getString(R.string.rewards_credits_available), ((TextView) home.findViewById(R.id.tvCreditsLabel)).getText().toString());
        assertTrue(home.findViewById(R.id.ft_cv_military_press).isShown());
        home.findViewById(R.id.ft_b_challenges).performClick();
        // Challenges opens with a plain start, while a test card starts TestActivity for a result,
        // carrying its Exercise in EXTRA_TEST.
        assertEquals(ChallengesActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        home.findViewById(R.id.ft_cv_squat).performClick();
        Intent test = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Exercise.SQUAT, test.getSerializableExtra(TestActivity.EXTRA_TEST));
    }

    @Test
    public void theDescriptionStartsTheSetupWhichAnswersTheTestsTab() throws Exception {
        signIn();
        TestActivity test = AppTest.<TestActivity>launch(new Intent(context, TestActivity.class).putExtra(TestActivity.EXTRA_TEST, Exercise.DEADLIFT)).get();
        assertEquals(test.getString(R.string.exercise_deadlift), ((TextView) test.findViewById(R.id.ftd_tv_title)).getText().toString());
        assertEquals(test.getString(R.string.exercise_deadlift_fact), ((TextView) test.findViewById(R.id.ftd_tv_fun_fact)).getText().toString());
        test.findViewById(R.id.ftd_b_start).performClick();
        Intent next = nextStarted(test);
        assertEquals(TestSetupActivity.class.getName(), next.getComponent().getClassName());
        // FORWARD_RESULT passes the setup's result to whoever started TestActivity, which finishes
        // at once. The tests tab therefore gets the answer directly.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(test.isFinishing());
    }

    @Test
    public void nextIsEnabledOnlyWithAFormatAndAVideoChoice() {
        openSetup(Exercise.FOURTY_YARD_DASH);
        // Next stays disabled after only a format is chosen. It turns on once a video choice is
        // also made.
        assertFalse(setup.findViewById(R.id.ats_btn_next).isEnabled());
        check(R.id.fydf_rb_cued);
        assertFalse(setup.findViewById(R.id.ats_btn_next).isEnabled());
        check(R.id.fydf_rb_no_video);
        assertTrue(setup.findViewById(R.id.ats_btn_next).isEnabled());
    }

    @Test
    public void weightFormatsShowTheRecommendedWeights() {
        synchronized (server.calls) { // the server answers only once the screen is left
            startSetup(Exercise.BENCH_PRESS);
            // The server's reply waits on this lock until the controller has stopped the screen.
            // Restart and resume must then show weights that came in while the screen was stopped.
            controller.pause().stop();
        }
        controller.restart().resume();
        // The weight labels fill in only once the reply is handled, so the test waits for "kg".
        waitFor(() -> text(R.id.fwf_rb_power).contains("kg"));
        assertTrue(setup.findViewById(R.id.fwf_rg_formatRadioGroup).isShown());
        // Each label shows the format name, a line break, then its recommended weight.
        assertEquals("Stamina\n30 kg", text(R.id.fwf_rb_stamina));
        assertEquals("Power\n65 kg", text(R.id.fwf_rb_power));
    }

    @Test
    public void aResultIsSubmittedInMillisecondsAndTheScoreBoardShowsIt() {
        toMileRunInput();
        submitMile("6", "05", "50");
        waitFor(() -> shown() instanceof ScoreBoardFragment);
        // 6 min 05 s 50 hundredths gives 6×60000 + 5×1000 + 50×10 = 365500 ms.
        assertEquals(365500, account.submissions.get(0).score);
        assertEquals("6:05.50", text(R.id.fsb_tv_yourScore));
        // As the only submission, the result ranks 1 out of 1 and is shown as a personal record.
        assertEquals("1", text(R.id.fsb_tv_currentRanking));
        assertEquals("out of 1", text(R.id.fsb_tv_rankOutOf));
        assertEquals("You earned 35 credits", text(R.id.fsb_tv_num_credits));
        assertTrue(setup.findViewById(R.id.fsb_tv_personalRecord).isShown());
        setup.findViewById(R.id.fsb_btn_done).performClick();
        // Done ends the setup with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void secondsOverFiftyNineAreRefused() {
        toMileRunInput();
        type(R.id.fmri_et_minutes, "6");
        // Seconds must be 0 to 59: 60 keeps Submit disabled, and 59 enables it.
        type(R.id.fmri_et_seconds, "60");
        type(R.id.fmri_et_milliseconds, "00");
        assertFalse(setup.findViewById(R.id.ats_btn_submit).isEnabled());
        type(R.id.fmri_et_seconds, "59");
        assertTrue(setup.findViewById(R.id.ats_btn_submit).isEnabled());
        // numbers too long for an int are refused too, and the check goes on after them
        type(R.id.fmri_et_minutes, "99999999999");
        assertFalse(setup.findViewById(R.id.ats_btn_submit).isEnabled());
        // Minutes are reset to a valid value, so the next refusal comes from the seconds field
        // alone.
        type(R.id.fmri_et_minutes, "6");
        type(R.id.fmri_et_seconds, "99999999999");
        assertFalse(setup.findViewById(R.id.ats_btn_submit).isEnabled());
        type(R.id.fmri_et_seconds, "59");
        assertTrue(setup.findViewById(R.id.ats_btn_submit).isEnabled());
    }

    /** Records with the camera stand-in and answers the confirmation. */
    private File record(boolean keep) throws Exception {
        openSetup(Exercise.SQUAT);
        // The permissions are granted first, so that Next can start the recorder directly.
        shadowOf(setup.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The weight labels must load before a weight format is picked.
        waitFor(() -> text(R.id.fwf_rb_power).contains("kg"));
        check(R.id.fwf_rb_endurance);
        check(R.id.fwf_rb_video);
        setup.findViewById(R.id.ats_btn_next).performClick();
        // Next starts the recorder for a result. launch runs that activity, and its result code
        // and data are handed back to the setup by hand, as the system would deliver them.
        Intent recorder = shadowOf(setup).getNextStartedActivityForResult().intent;
        ActivityController<? extends Activity> camera = launch(recorder);
        shadowOf(setup).receiveResult(recorder, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
        // The recording's file lies under the app's files directory; it must exist before the
        // confirmation is answered.
        File video = new File(new File(setup.getFilesDir(), "videos"), "rep_test.mp4");
        assertTrue(video.exists());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // button1 keeps the recording, and button2 rejects it.
        ShadowDialog.getLatestDialog().findViewById(keep ? android.R.id.button1 : android.R.id.button2).performClick();
        return video;
    }

    @Test
    public void aRecordingIsUploadedAndItsIdGoesWithTheResult() throws Exception {
        File video = record(true);
        waitFor(() -> shown() instanceof WeightInputFragment);
        // With a kept recording, the flow goes to the reps input once the confirmation is
        // answered.
        type(R.id.fwi_et_reps, "12");
        setup.findViewById(R.id.ats_btn_submit).performClick();
        waitFor(() -> shown() instanceof ScoreBoardFragment);
        // The upload's id is sent with the result. The recorded POST to /me/videos shows the
        // upload took place.
        assertNotNull(account.submissions.get(0).vimeoId);
        assertTrue(server.calls.contains("POST /me/videos"));
        assertTrue(setup.findViewById(R.id.fsb_iv_share).isShown());
        // The local file stays after a successful upload.
        assertTrue(video.exists());
    }

    @Test
    public void leavingDuringTheUploadClosesItsDialogAndOffersTheRecordingAgain() throws Exception {
        record(true);
        shadowOf(android.os.Looper.getMainLooper()).runOneTask(); // the upload starts
        // The newest dialog is held so that it can still be checked after the screen has been
        // left.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        controller.pause().stop();
        controller.restart().resume();
        waitFor(() -> true);
        // Stopping and resuming the screen must dismiss the upload's progress dialog.
        assertFalse(progress.isShowing());
        setup.findViewById(R.id.ats_btn_next).performClick();
        // Next then shows the validation message rather than moving on.
        assertEquals(setup.getString(R.string.test_validation_message), dialogMessage());
    }

    @Test
    public void noDeletesTheRecording() throws Exception {
        File video = record(false);
        waitFor(() -> true);
        // Rejecting the recording deletes its file, and no upload request is made.
        assertFalse(video.exists());
        assertFalse(server.calls.contains("POST /me/videos"));
    }

    @Test
    public void compareOffersTheUpgradeToAnUnpaidUser() {
        toMileRunInput();
        submitMile("6", "05", "50");
        waitFor(() -> shown() instanceof ScoreBoardFragment);
        setup.findViewById(R.id.fsb_btn_compare).performClick();
        // Compare from the score board also asks for conference mode before it starts
        // UpgradeActivity for an unpaid user.
        waitFor(() -> server.calls.contains("GET get-conference-mode/"));
        Intent upgrade = nextStarted(setup);
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
    }
}
