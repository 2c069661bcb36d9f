// Stand-in for Firebase (not served) Auth, a sign-in service. A custom token is a JWT whose payload's "uid" names the user
// (the replacement server's auth-token/ issues it); signing in with it signs in that user.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        try {
            String[] parts = token.split("\\.");
            JsonObject claims = JsonParser.parseString(new String(Base64.decode(parts[1], Base64.URL_SAFE))).getAsJsonObject();
            FirebaseUser user = new FirebaseUser(claims.get("uid").getAsString());
            currentUser = user;
            return Tasks.forResult(() -> user);
        } catch (RuntimeException e) {
            return Tasks.forException(new IllegalArgumentException("The custom token is malformed", e));
        }
    }

    public void signOut() {
        currentUser = null;
    }
}
