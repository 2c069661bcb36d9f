/*
 * Robolectric tests of the login screen's three states: landing, login and forgot-password, where
 * the forgot-password state reuses the login button as its submit button. open waits for the
 * background video to start before any interaction. click waits for a view to become visible,
 * because each state's views appear only after the switch. Accounts are created on the replacement
 * server. The checks cover the recorded calls, the dialog text, the session UserManager stores and
 * the activity started next.
 */
package com.pi.reperformance.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.FacebookLoginResults;
import com.pi.reperformance.AppTest;
import com.pi.reperformance.R;
import com.pi.reperformance.lifestyle.LifestyleTutorialActivity;
import com.pi.reperformance.managers.UserManager;
import com.pi.reperformance.register.RegisterActivity;
import com.pi.reperformance.stubs.ReplacementServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

public class LoginTest extends AppTest {
    private LoginActivity login;

    private void open() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // the background video starts playing half a second after the screen shows
        com.yqritc.scalablevideoview.ScalableVideoView video = login.findViewById(R.id.al_svv_background);
        waitFor(() -> video.getCurrentPosition() > 0);
    }

    private void click(int id) {
        waitFor(() -> login.findViewById(id).isShown());
        login.findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    /**
     * On the landing screen the login button switches to the login state. That switch is confirmed
     * by forgot-password showing and create-account hiding.
     */
    private void openLoginState() {
        open();
        click(R.id.al_btn_login);
        waitFor(() -> login.findViewById(R.id.al_btn_forgotPassword).isShown() && !login.findViewById(R.id.al_btn_create_account).isShown());
    }

    private void logIn(String email, String password) {
        openLoginState();
        type(R.id.al_acet_username, email);
        type(R.id.al_acet_password, password);
        // In the login state the same button sends the typed credentials.
        click(R.id.al_btn_login);
    }

    private void openForgotPasswordState() {
        openLoginState();
        click(R.id.al_btn_forgotPassword);
        // The login button's label changing to the submit text marks the forgot-password state.
        waitFor(() -> login.getString(R.string.al_submit).equals(((Button) login.findViewById(R.id.al_btn_login)).getText().toString()));
    }

    /**
     * Creates a server account whose email and password are what the login tests type.
     */
    private ReplacementServer.Account account() {
        ReplacementServer.Account account = server.newAccount();
        account.email = "jo@example.com";
        account.password = "right";
        account.firstName = "Jo";
        account.lastName = "Doe";
        return account;
    }

    @Test
    public void landingOffersCreateAccountAndTheLoginButtonOpensTheLoginState() {
        open();
        assertTrue(login.findViewById(R.id.al_btn_create_account).isShown());
        assertFalse(login.findViewById(R.id.al_til_username).isShown());
        openLoginState();
        assertTrue(login.findViewById(R.id.al_til_password).isShown());
        assertTrue(login.findViewById(R.id.al_b_facebook_login).isShown());
        // Back from the login state must return to the landing view.
        login.onBackPressed();
        waitFor(() -> login.findViewById(R.id.al_btn_create_account).isShown() && !login.findViewById(R.id.al_til_username).isShown());
    }

    @Test
    public void emailLoginStoresTheSessionAndOpensTheLifestyleTutorial() {
        ReplacementServer.Account account = account();
        logIn("jo@example.com", "right");
        Intent next = nextStarted(login);
        assertEquals(LifestyleTutorialActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(account.id, UserManager.INSTANCE.getUserId());
        // The server's token table must map the stored token to the account's id, so the session
        // holds a token this server issued.
        assertEquals(account.id, server.tokens.get(UserManager.INSTANCE.getToken()));
        assertEquals("Jo Doe", UserManager.getDisplayName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void typingWhileTheLoginIsSentSendsItOnce() {
        account();
        synchronized (server.calls) { // the server answers only after the typing
            logIn("jo@example.com", "right");
            waitFor(() -> true);
            // The password is changed and then restored while the login is still pending. Exactly
            // one POST login/ must be recorded afterwards.
            type(R.id.al_acet_password, "righ");
            type(R.id.al_acet_password, "right");
        }
        nextStarted(login);
        waitFor(() -> true);
        assertEquals(Collections.singletonList("POST login/"), server.calls);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        account();
        logIn("jo@example.com", "wrong");
        assertEquals("Wrong email or password.", dialogMessage());
        // A failed login must leave no token stored.
        assertEquals("", UserManager.INSTANCE.getToken());
    }

    /**
     * An empty password must be caught on the device: the warning dialog shows and the server
     * records no call.
     */
    @Test
    public void emptyFieldsAreWarnedWithoutAsking() {
        logIn("jo@example.com", "");
        assertEquals(login.getString(R.string.al_username_password_error), dialogMessage());
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void resetPasswordShowsTheServersMessageAndIsNotSentAgainOnTyping() {
        account();
        openForgotPasswordState();
        assertFalse(login.findViewById(R.id.al_til_password).isShown());
        type(R.id.al_acet_username, "jo@example.com");
        click(R.id.al_btn_login);
        assertEquals("We sent a link to reset your password to jo@example.com.", dialogMessage());
        // Editing the email after a reset must not send another request, so only the first POST
        // reset-password/ is recorded.
        type(R.id.al_acet_username, "jo@example.co");
        type(R.id.al_acet_username, "other@example.com");
        waitFor(() -> true);
        assertEquals(Collections.singletonList("POST reset-password/"), server.calls);
    }

    @Test
    public void emptyEmailForAResetIsWarned() {
        openForgotPasswordState();
        click(R.id.al_btn_login);
        assertEquals(login.getString(R.string.al_email_error), dialogMessage());
    }

    @Test
    public void facebookLoginPostsTheFacebookTokenOnceTheProfileIsKnown() {
        // before the background video is prepared
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The token expires an hour from now and includes user_friends.
        AccessToken token = new AccessToken("fb-token", login.getString(R.string.facebook_app_id), "fb-42",
                Arrays.asList("public_profile", "user_friends"), null, null, null, new Date(System.currentTimeMillis() + 3600_000), null, null);
        // The login result is delivered to the activity with the SDK's Login request code, as the
        // Facebook callback manager expects.
        shadowOf(login).callOnActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK, FacebookLoginResults.granted(token));
        waitFor(() -> true);
        // While no Facebook profile is known, nothing is posted to the server.
        assertTrue(server.calls.isEmpty());
        Profile.setCurrentProfile(new Profile("fb-42", "Jo", null, "Doe", "Jo Doe", null));
        Intent next = nextStarted(login);
        assertEquals(LifestyleTutorialActivity.class.getName(), next.getComponent().getClassName());
        // The account the server creates or finds for this login must hold the Facebook id fb-42,
        // and it must be the one the session now uses.
        assertEquals("fb-42", server.accounts.get(UserManager.INSTANCE.getUserId()).facebookId);
    }

    @Test
    public void createAccountOpensRegistration() {
        open();
        click(R.id.al_btn_create_account);
        assertEquals(RegisterActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }
}
