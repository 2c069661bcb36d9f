/*
 * Base activity for screens with a Facebook LoginButton. Subclasses call
 * registerFacebookButtonCallback; the login screen's result reaches the SDK through
 * onActivityResult and callbackManager, which then calls back here. On success a Profile already
 * loaded is handed on at once, or else a ProfileTracker waits for the first profile change and
 * hands that on. Cancel does nothing, and errors go to FacebookManager.
 */
package com.pi.reperformance.views;

import android.content.Intent;

import androidx.annotation.Nullable;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.pi.reperformance.AbstractBaseAppCompatActivity;
import com.pi.reperformance.managers.FacebookManager;

import java.util.List;

/**
 * A screen with a Facebook login button: it hands a successful login, with the user's Profile once
 * Facebook has it, to handleSuccessfulFacebookLogin.
 */
public abstract class FacebookLoginActivity extends AbstractBaseAppCompatActivity {
    /**
     * One manager per activity instance; unless onActivityResult feeds it, the button's callbacks
     * never fire.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    private ProfileTracker profileTracker;

    public abstract void handleSuccessfulFacebookLogin(LoginResult loginResult, Profile profile);

    protected void registerFacebookButtonCallback(LoginButton loginButton, List<String> permissions) {
        loginButton.setPermissions(permissions);
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Profile profile = Profile.getCurrentProfile();
                if (profile != null) {
                    handleSuccessfulFacebookLogin(loginResult, profile);
                    return;
                }
                // Drops any tracker left from an earlier login, so at most one waits at a time.
                stopProfileTracking();
                // A ProfileTracker starts tracking as soon as it is constructed, so no explicit
                // start is needed.
                profileTracker = new ProfileTracker() {
                    @Override
                    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                        // Stopped before handing on, so a second profile change cannot call the
                        // subclass again.
                        stopProfileTracking();
                        handleSuccessfulFacebookLogin(loginResult, currentProfile);
                    }
                };
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                FacebookManager.showFacebookConnectionError(FacebookLoginActivity.this, getSupportFragmentManager(), error);
            }
        });
    }

    private void stopProfileTracking() {
        if (profileTracker != null) {
            profileTracker.stopTracking();
            profileTracker = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a tracker still waiting, so it cannot call into a destroyed activity.
        stopProfileTracking();
    }
}
