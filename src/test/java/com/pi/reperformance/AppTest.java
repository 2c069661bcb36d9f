package com.pi.reperformance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pi.reperformance.managers.PreferencesManager;
import com.pi.reperformance.managers.UserManager;
import com.pi.reperformance.models.Exercise;
import com.pi.reperformance.models.TestFormat;
import com.pi.reperformance.network.NetworkManager;
import com.pi.reperformance.network.models.requests.PostSubmitExerciseRequest;
import com.pi.reperformance.stubs.ReplacementServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the replacement server runs in this JVM at the app's base URL, emptied
 * before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context context;
    protected ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        com.android.vending.billing.Billing.setSubscribed(false);
        // Facebook's SDK keeps its session for the whole JVM: each test starts signed out of it
        com.facebook.AccessToken.setCurrentAccessToken(null);
        com.facebook.Profile.setCurrentProfile(null);
        // FileProvider keeps the first test's files folders for good; each test has its own
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        context = RuntimeEnvironment.getApplication();
        server = ReplacementServer.start(context.getString(R.string.api_base_url));
    }

    /**
     * Runs the main looper, its clock 20 ms on each turn so that animations go on, until the
     * condition holds, for at most five seconds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Makes the app's foreground task show this screen on top, as the ActivityManager tells it. */
    protected void onScreen(Class<? extends Activity> activity) {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = new android.content.ComponentName(context, activity);
        shadowOf(context.getSystemService(android.app.ActivityManager.class)).setTasks(java.util.Collections.singletonList(task));
    }

    /** The activity started next by the given one, waiting for it. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The message of the dialog shown last, once one shows. */
    protected static String dialogMessage() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The row at a position of a list, scrolled into view. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the option of a list dialog (a SpinnerEditText's, say) that has this text. */
    protected static void chooseInDialog(String option) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (option.equals(String.valueOf(options.getAdapter().getItem(i)))) {
                options.performItemClick(null, i, i);
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("No option " + option);
    }

    /** The activity an intent names, started and set up. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launchFor(Intent intent) {
        try {
            return (T) launch(intent).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> launch(Intent intent) throws ClassNotFoundException {
        Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Signs in a new account made on the server, as a login does. */
    protected ReplacementServer.Account signIn() {
        ReplacementServer.Account account = server.newAccount();
        account.email = "user" + account.id + "@example.com";
        account.password = "secret";
        account.firstName = "Alex";
        account.lastName = "Smith";
        UserManager.INSTANCE.updateUser(server.issueToken(account), null, account.id, account.firstName, account.lastName, null, null, null);
        return account;
    }

    /** Submits results (reps of the bench press, one per format) as the signed-in user: each earns credits. */
    protected static void submitBenchPress(int... reps) {
        String[] formats = {"STAMINA", "ENDURANCE", "STRENGTH", "POWER"};
        for (int i = 0; i < reps.length; i++) {
            NetworkManager.API.submitExercise(new PostSubmitExerciseRequest(Exercise.BENCH_PRESS, TestFormat.valueOf(formats[i % 4]),
                    (long) reps[i], null, UserManager.INSTANCE.getToken())).blockingGet();
        }
    }

    /** Stores an answer for each of the 27 profile questions. */
    protected static void completeProfile() {
        String option = "{\"name\":\"Often\",\"points\":3}";
        PreferencesManager.getPreferences().edit()
                .putString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_HEIGHT, "180")
                .putString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_WEIGHT, "80")
                .putString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_WEIGHT_UNITS, "kg")
                .putString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_AGE, "30")
                .putString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_GENDER, "male")
                .putString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_WORKOUT_LOCATION, "Gym")
                .putString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_COUNTRY, "{\"name\":\"Canada\",\"points\":0}")
                .putString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_STATE_PROVINCE, "{\"name\":\"Ontario\",\"points\":0}")
                .apply();
        for (java.util.List<String> keys : java.util.Arrays.asList(UserManager.PREFERENCE_PROFILE_EXERCISE_KEYS,
                UserManager.PREFERENCE_PROFILE_LIFESTYLE_KEYS, UserManager.PREFERENCE_PROFILE_NUTRITION_KEYS)) {
            for (String key : keys) {
                PreferencesManager.getPreferences().edit().putString(key, option).apply();
            }
        }
    }
}
