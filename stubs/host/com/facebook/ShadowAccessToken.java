// Stand-in for Facebook's token refresh (Facebook's Graph service is a sign-in service that can't
// be reached here): a Robolectric shadow of AccessToken.refreshCurrentAccessTokenAsync, named in
// robolectric.properties. It answers on the main looper as Facebook does for a token it still
// honours: the current token with the permissions it was granted, or a failure when there is none.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AccessToken.class, isInAndroidSdk = false)
public class ShadowAccessToken {
    @Implementation
    public static void refreshCurrentAccessTokenAsync(AccessToken.AccessTokenRefreshCallback callback) {
        AccessToken current = AccessToken.getCurrentAccessToken();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (current == null) {
                callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
            } else {
                callback.OnTokenRefreshed(current);
            }
        });
    }
}
