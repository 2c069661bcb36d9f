package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;

import java.util.HashSet;

/**
 * The result Facebook's login screen hands back to the activity that asked, for a login that
 * Facebook granted with the given token (the Facebook service can't be reached here).
 */
public final class FacebookLoginResults {
    public static Intent granted(AccessToken token) {
        LoginClient.Request request = new LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK,
                new HashSet<>(token.getPermissions()), DefaultAudience.FRIENDS, "rerequest", token.getApplicationId(), "login-test");
        return new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token));
    }
}
