/*
 * Wraps the Facebook SDK's current access token. It reports whether a non-expired token exists,
 * refreshes that token in the background to learn whether the friends permission was granted, and
 * logs a Facebook error before showing it in a simple dialog. The permission check returns nothing
 * itself and answers only through one of the two callbacks passed to it.
 */
package com.pi.reperformance.managers;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.annimon.stream.function.Consumer;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.pi.general.SimpleDialogFragment;
import com.pi.reperformance.R;

import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class FacebookManager {
    /**
     * Fixed-size list of permission names; "user_friends" here is the same name the friends check
     * looks for in the refreshed token.
     */
    public static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("public_profile", "user_friends");

    /**
     * Never null despite the boxed type; false both when no token is set and when the token has
     * expired.
     */
    public static Boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired();
    }

    public static void checkIfFriendsPermissionEnabled(Consumer<Boolean> handleCheckFriendsResult, Consumer<FacebookException> handleError) {
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
                // The refreshed token is made current first so that isLoggedIn reads it and not
                // the old one.
                AccessToken.setCurrentAccessToken(accessToken);
                // Yields false for an expired token even when the permission is present.
                handleCheckFriendsResult.accept(isLoggedIn() && accessToken.getPermissions().contains("user_friends"));
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException exception) {
                handleError.accept(exception);
            }
        });
    }

    /**
     * The dialog has only an OK button with no click handler; the tag passed to show identifies it
     * in the fragment manager.
     */
    public static void showFacebookConnectionError(Context context, FragmentManager fragmentManager, FacebookException facebookException) {
        Timber.e(facebookException);
        SimpleDialogFragment errorDialog = new SimpleDialogFragment();
        errorDialog
                .getDialogBuilder(context)
                .setMessage(R.string.error_facebook_dialog_title)
                .setPositiveButton(android.R.string.ok, null);
        errorDialog.show(fragmentManager, "FACEBOOK_ERROR_DIALOG");
    }
}
