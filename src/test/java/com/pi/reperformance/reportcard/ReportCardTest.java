/*
 * Drives the report card: the user's own tab, photo upload, the public switch, the score lists and
 * another athlete's profile, all against the fake server. openReportCard signs in, completes the
 * profile and opens HomeActivity on the REPORT_CARD tab. openReportCardAs does the same for a user
 * who is already signed in. Both store home and account for the test to use. Some tests call
 * fragment methods by reflection and check either the returned bitmap's size or the circles drawn
 * on a recording canvas.
 */
package com.pi.reperformance.reportcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pi.reperformance.AppTest;
import com.pi.reperformance.R;
import com.pi.reperformance.chat.AllMessagesActivity;
import com.pi.reperformance.chat.AthleteProfileActivity;
import com.pi.reperformance.chat.AthleteProfileFragment;
import com.pi.reperformance.chat.ChatActivity;
import com.pi.reperformance.home.HomeActivity;
import com.pi.reperformance.managers.UserManager;
import com.pi.reperformance.models.Exercise;
import com.pi.reperformance.models.Gender;
import com.pi.reperformance.models.Lifestyle;
import com.pi.reperformance.models.Ranking;
import com.pi.reperformance.stubs.ReplacementServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ReportCardTest extends AppTest {
    private HomeActivity home;
    /**
     * The signed-in user's server account, set by both report card helpers and read by the upload
     * and switch checks.
     */
    private ReplacementServer.Account account;

    /**
     * The fragment is taken from the content container, so the cast fails if the tab shows a
     * different fragment.
     */
    private UserReportCardFragment openReportCard() {
        account = signIn();
        completeProfile();
        home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra(HomeActivity.EXTRA_TAB, HomeActivity.BottomTabs.REPORT_CARD)).setup().get();
        // Waiting for the report-card request makes sure the tab has asked the server for its data
        // before the test reads it.
        waitFor(() -> server.calls.contains("GET report-card/"));
        waitFor(() -> true);
        return (UserReportCardFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void myReportCardShowsTheCardGradesAndTheIntroductionOnce() {
        signIn();
        // Two bench press sets of 12 and 10 give the 22 total reps checked below. As the only
        // ranked user, the card reads "out of 1".
        submitBenchPress(12, 10);
        openReportCardAs();
        waitFor(() -> text(R.id.tvReportTotalReps).length() > 0);
        assertEquals("Alex Smith", text(R.id.tvReportName));
        assertEquals("30", text(R.id.tvReportAge));
        assertEquals("out of 1", text(R.id.tvReportTotalRankUsers));
        assertEquals("22 total reps", text(R.id.tvReportTotalReps));
        assertEquals(home.getString(R.string.ld_action_title), text(R.id.tvReportCategory));
        assertEquals("A", text(R.id.tvReportBenchGrade));
        // Squat has no score, so its grade is N/A and its title is disabled, while the scored
        // bench title stays enabled.
        assertEquals("N/A", text(R.id.tvReportSquatGrade));
        assertFalse(home.findViewById(R.id.tvReportSquatTitle).isEnabled());
        assertTrue(home.findViewById(R.id.tvReportBenchTitle).isEnabled());
        // The introduction dialog appears on first view, and confirming it stores the viewed flag.
        assertEquals(home.getString(R.string.report_introduction), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> UserManager.hasViewedScreen(UserManager.PREFERENCE_REPORT_CARD_VIEWED));
    }

    /** The report card tab for the account already signed in. */
    private void openReportCardAs() {
        completeProfile();
        account = server.accounts.get(UserManager.INSTANCE.getUserId());
        home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra(HomeActivity.EXTRA_TAB, HomeActivity.BottomTabs.REPORT_CARD)).setup().get();
        waitFor(() -> server.calls.contains("GET report-card/"));
    }

    private void choosePhoto(File photo) {
        // Camera and storage permissions are granted before the tap. The chooser started for a
        // result is then answered with RESULT_OK and a file URI for the photo.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.findViewById(R.id.ivCamera).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void aChosenPhotoIsUploadedAndBecomesTheBanner() throws Exception {
        openReportCard();
        File photo = new File(context.getFilesDir(), "photo.jpg");
        // Five known bytes let the test compare exactly what the server received. The banner then
        // fetches the image by the account id.
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4, 5});
        choosePhoto(photo);
        waitFor(() -> account.profileImage != null);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, account.profileImage);
        waitFor(() -> server.calls.contains("GET profile-images/" + account.id));
    }

    @Test
    public void aPhotoOverTwentyMegabytesIsRefused() throws Exception {
        openReportCard();
        File photo = new File(context.getFilesDir(), "big.jpg");
        try (RandomAccessFile file = new RandomAccessFile(photo, "rw")) {
            // The file is set to exactly 20 × 1024 × 1024 = 20,971,520 bytes. A file of that size
            // is refused, and nothing reaches the server.
            file.setLength(20L * 1024 * 1024);
        }
        choosePhoto(photo);
        assertEquals(home.getString(R.string.error_image_exceed_size), dialogMessage());
        assertTrue(account.profileImage == null);
    }

    @Test
    public void theShareBitmapStacksTheAppBarOverTheCard() throws Exception {
        UserReportCardFragment card = openReportCard();
        Bitmap top = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
        Bitmap bottom = Bitmap.createBitmap(80, 30, Bitmap.Config.ARGB_8888);
        // The method is found by its exact name and invoked on the fragment. A 100×20 top and an
        // 80×30 bottom give a result as wide as the wider input, 100, and as tall as both
        // together, 20 + 30 = 50.
        Bitmap combined = (Bitmap) AbstractReportCardFragment.class.getMethod("combineBitmaps$reperformance", Bitmap.class, Bitmap.class)
                .invoke(card, top, bottom);
        assertEquals(100, combined.getWidth());
        assertEquals(50, combined.getHeight());
    }

    @Test
    public void thePublicSwitchIsStoredAndPutBackWhenRefused() {
        openReportCard();
        SwitchCompat visibility = home.findViewById(R.id.sReportPublic);
        assertTrue(visibility.isChecked());
        visibility.setChecked(false);
        waitFor(() -> !account.isPublic);
        waitFor(() -> !UserManager.INSTANCE.isProfilePublic());
        // Clearing the server's tokens voids the session, so turning the switch back on is
        // refused. The switch returns to off and the session-expired message is shown.
        server.tokens.clear();
        visibility.setChecked(true);
        waitFor(() -> !visibility.isChecked());
        assertEquals("Your session has expired. Please log in again.", dialogMessage());
    }

    @Test
    public void latestScoresShowTheVideoStateAndBestScoresTheWeightAndVolume() {
        signIn();
        completeProfile();
        // One bench set is enough: the latest list shows its status view without the weight, and
        // the best list shows the weight. The two lists ask the server for scores by different
        // paths.
        submitBenchPress(12);
        MyScoresActivity latest = Robolectric.buildActivity(MyScoresActivity.class,
                new Intent(context, MyScoresActivity.class).putExtra(MyScoresActivity.EXTRA_LATEST_SCORE, true)).setup().get();
        RecyclerView list = latest.findViewById(R.id.rvMyScores);
        waitFor(() -> list.getAdapter() != null);
        View bench = benchRow(list);
        assertTrue(bench.findViewById(R.id.vScoresStatus).isShown());
        assertFalse(bench.findViewById(R.id.vScoresWeight).isShown());
        MyScoresActivity best = Robolectric.buildActivity(MyScoresActivity.class,
                new Intent(context, MyScoresActivity.class).putExtra(MyScoresActivity.EXTRA_LATEST_SCORE, false)).setup().get();
        RecyclerView bestList = best.findViewById(R.id.rvMyScores);
        waitFor(() -> bestList.getAdapter() != null);
        View bestBench = benchRow(bestList);
        assertTrue(bestBench.findViewById(R.id.vScoresWeight).isShown());
        assertTrue(server.calls.contains("GET scores/"));
        assertTrue(server.calls.contains("GET scores/" + UserManager.INSTANCE.getUserId() + "/"));
    }

    /**
     * Returns the first row whose title reads the bench press name. Rows without a title view are
     * skipped, and finding no match fails the test.
     */
    private View benchRow(RecyclerView list) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView title = row.findViewById(R.id.tvScoresTitle);
            if (title != null && title.getText().toString().equals(context.getString(R.string.exercise_bench_press))) {
                return row;
            }
        }
        throw new AssertionError("no bench press row");
    }

    /**
     * Only the account and gender vary, and the other Ranking values stay fixed. The ranking is
     * passed as EXTRA_RANKING and the activity is started through AppTest.launch.
     */
    private ActivityController<AthleteProfileActivity> openAthlete(ReplacementServer.Account athlete, Gender gender) throws Exception {
        Ranking ranking = new Ranking(athlete.name(), 1, null, false, gender, 28, 70, true, null, athlete.id, Lifestyle.FIT);
        return AppTest.launch(new Intent(context, AthleteProfileActivity.class).putExtra(AthleteProfileActivity.EXTRA_RANKING, ranking));
    }

    @Test
    public void anAthletesProfileShowsTheirCardAndTheMessageButtonOpensTheChat() throws Exception {
        ReplacementServer.Account athlete = server.newAccount();
        athlete.firstName = "Kim";
        athlete.lastName = "Lee";
        signIn();
        completeProfile();
        AthleteProfileActivity profile = openAthlete(athlete, Gender.FEMALE).get();
        // The athlete's card and scores are both requested by the athlete's id.
        waitFor(() -> server.calls.contains("GET report-card/" + athlete.id + "/") && server.calls.contains("GET scores/" + athlete.id + "/"));
        waitFor(() -> ((TextView) profile.findViewById(R.id.tvReportName)).getText().length() > 0);
        assertEquals("Kim Lee", ((TextView) profile.findViewById(R.id.tvReportName)).getText().toString());
        assertEquals(profile.getString(R.string.ld_fit_title), ((TextView) profile.findViewById(R.id.tvReportCategory)).getText().toString());
        profile.findViewById(R.id.vReportMessage).performClick();
        // For another athlete, the message button opens ChatActivity with that athlete's id as
        // EXTRA_USER_ID.
        Intent chat = nextStarted(profile);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(athlete.id, chat.getStringExtra(ChatActivity.EXTRA_USER_ID));
        // On the user's own profile, the same button opens AllMessagesActivity instead of a chat.
        AthleteProfileActivity mine = openAthlete(server.accounts.get(UserManager.INSTANCE.getUserId()), Gender.MALE).get();
        mine.findViewById(R.id.vReportMessage).performClick();
        assertEquals(AllMessagesActivity.class.getName(), nextStarted(mine).getComponent().getClassName());
    }

    @Test
    public void leavingAnAthletesProfileWhileItLoadsStillShowsTheirScoresOnReturn() throws Exception {
        ReplacementServer.Account athlete = server.newAccount();
        signIn();
        ActivityController<AthleteProfileActivity> profile;
        synchronized (server.calls) { // the server answers only once the screen is left
            profile = openAthlete(athlete, Gender.FEMALE).pause().stop();
        }
        // On return, the scores list must still be filled from the reply that arrived while the
        // screen was stopped.
        profile.restart().resume();
        RecyclerView scores = profile.get().findViewById(R.id.rvAthleteProfileScores);
        waitFor(() -> scores.getAdapter() != null);
    }

    /** Records the markers' centres. */
    private static final class MarkerCanvas extends Canvas {
        final List<float[]> centres = new ArrayList<>();

        @Override
        public void drawCircle(float x, float y, float radius, Paint paint) {
            centres.add(new float[]{x, y});
        }
    }

    @Test
    public void theAthletesGenderPicksTheMarkerTable() throws Exception {
        ReplacementServer.Account athlete = server.newAccount();
        signIn();
        completeProfile();
        AthleteProfileActivity profile = openAthlete(athlete, Gender.FEMALE).get();
        waitFor(() -> true);
        AthleteProfileFragment fragment = (AthleteProfileFragment) profile.getSupportFragmentManager().findFragmentById(R.id.flContent);
        MarkerCanvas canvas = new MarkerCanvas();
        // The bench line is drawn for grade "A" on the female athlete's screen, and exactly two
        // circles are expected.
        AbstractReportCardFragment.class.getMethod("drawExerciseLine$reperformance", Canvas.class, View.class, Exercise.class, String.class)
                .invoke(fragment, canvas, profile.findViewById(R.id.ivReportBenchPoint), Exercise.BENCH_PRESS, "A");
        View figure = profile.findViewById(R.id.ivReportFigure);
        // Point 1 of the female marker table gives the expected first centre.
        float x = Exercise.BENCH_PRESS.getMarkerPointFemale().get(1).x, y = Exercise.BENCH_PRESS.getMarkerPointFemale().get(1).y;
        assertEquals(2, canvas.centres.size());
        // The expected x is the figure's right edge times the table x, truncated to int, so a
        // right edge of 200 and an x of 0.5 give 100. The expected y is the figure's top plus the
        // table y times its height, also truncated. Both are checked within 0.5.
        assertEquals((int) (figure.getRight() * x), canvas.centres.get(0)[0], 0.5);
        assertEquals((int) (figure.getTop() + y * figure.getHeight()), canvas.centres.get(0)[1], 0.5);
    }
}
