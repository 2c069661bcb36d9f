// Stand-in for Firebase (not served) Auth, a sign-in service: the outcome of a sign-in.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
