/*
 * Registers accounts through RegisterActivity against the fake server and checks where a new
 * account lands and how a repeated email is refused. fillIn builds a fresh screen each time, keeps
 * it in register, types the four fields and taps create.
 */
package com.pi.reperformance.register;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.pi.reperformance.AppTest;
import com.pi.reperformance.R;
import com.pi.reperformance.lifestyle.LifestyleTutorialActivity;
import com.pi.reperformance.managers.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterTest extends AppTest {
    private RegisterActivity register;

    private void fillIn(String firstName, String lastName, String email, String password) {
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.ar_acet_first_name)).setText(firstName);
        ((EditText) register.findViewById(R.id.ar_acet_last_name)).setText(lastName);
        ((EditText) register.findViewById(R.id.ar_acet_email)).setText(email);
        ((EditText) register.findViewById(R.id.ar_acet_password)).setText(password);
        register.findViewById(R.id.ar_btn_create_account).performClick();
    }

    @Test
    public void newAccountIsSignedInAndOpensTheLifestyleTutorial() {
        fillIn("Sam", "Lee", "sam@example.com", "pw");
        Intent tutorial = nextStarted(register);
        assertEquals(LifestyleTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // a task of its own, on the way to home: the login screen that opened registering is gone
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking lets other flags be present but requires both new task and clear task.
        assertEquals(newTask, tutorial.getFlags() & newTask);
        assertEquals("Sam Lee", UserManager.getDisplayName());
        // The stored token maps on the server to the new account, whose email matches the one
        // typed.
        assertEquals("sam@example.com", server.accounts.get(server.tokens.get(UserManager.INSTANCE.getToken())).email);
    }

    @Test
    public void takenEmailIsRefused() {
        fillIn("Sam", "Lee", "sam@example.com", "pw");
        nextStarted(register);
        // The token is cleared so the last assertion can show that the refused attempt stored
        // none.
        UserManager.INSTANCE.setToken("");
        // This email differs from the first only in letter case, and it is still refused as taken.
        fillIn("Other", "Sam", "SAM@example.com", "pw2");
        assertEquals("An account with this email already exists.", dialogMessage());
        assertEquals("", UserManager.INSTANCE.getToken());
    }
}
