/*
 * Checks where the app goes from its launch screen: to login when no one is signed in, or to home
 * when someone is. Before home, a profile that is stored on the device but not yet uploaded is
 * sent to the server. Each test starts the app through the package manager's launch intent and
 * waits for the activity the splash starts next. The base class's signIn and completeProfile set
 * up the user and the stored answers beforehand. The replacement server's call log shows which
 * requests reached it.
 */
package com.pi.reperformance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pi.reperformance.home.HomeActivity;
import com.pi.reperformance.login.LoginActivity;
import com.pi.reperformance.managers.UserManager;
import com.pi.reperformance.splash.SplashActivity;
import com.pi.reperformance.stubs.ReplacementServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {
    /**
     * Starts whichever activity the manifest marks as the launcher, and hands it back as a splash
     * controller.
     */
    private ActivityController<SplashActivity> launchApp() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return launch(launcher);
    }

    @Test
    public void signedOutStartOpensLoginAfterASecond() throws Exception {
        // The time is taken before launch, so the check below covers the whole splash wait in real
        // time.
        long start = System.currentTimeMillis();
        SplashActivity splash = launchApp().get();
        Intent next = nextStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingDuringTheSplashStillOpensLoginOnReturn() throws Exception {
        ActivityController<SplashActivity> splash = launchApp();
        // Stopping and restarting while the splash waits checks that the move to login still
        // happens when the screen comes back.
        splash.pause().stop();
        splash.restart().resume();
        assertEquals(LoginActivity.class.getName(), nextStarted(splash.get()).getComponent().getClassName());
    }

    @Test
    public void signedInStartUploadsThePendingProfileThenOpensHome() throws Exception {
        ReplacementServer.Account account = signIn();
        completeProfile();
        Intent next = nextStarted(launchApp().get());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The stored country answer must appear in the server's copy of the account's profile.
        assertTrue(account.profile.getAsJsonObject("answers").get(UserManager.PREFERENCE_PROFILE_BASIC_INFO_COUNTRY).getAsString().contains("Canada"));
        assertEquals(3, UserManager.getLastUploadedProfileVersion());
        assertTrue(server.calls.contains("POST submit-profile/"));
    }

    @Test
    public void signedInStartWithNothingToUploadOpensHomeAtOnce() throws Exception {
        signIn();
        Intent next = nextStarted(launchApp().get());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // With no stored answers, not a single request reaches the server before home opens.
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void failedUploadStillOpensHomeAndStaysPending() throws Exception {
        signIn();
        completeProfile();
        server.tokens.clear(); // the server no longer knows the session: the upload is refused
        Intent next = nextStarted(launchApp().get());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // After a refused upload, the uploaded version stays at -1 and the profile is still marked
        // as needing upload.
        assertEquals(-1, UserManager.getLastUploadedProfileVersion());
        assertTrue(UserManager.isProfileUploadRequired());
    }
}
