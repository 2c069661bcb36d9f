// Stand-in for Firebase Cloud Functions (not served): the chat backend's five callables, run for real
// against the in-memory Firestore as the signed-in user. Names and pictures come from the user
// directory that the backend replacement sets.
package com.google.firebase.functions;

import java.util.Map;

public final class FirebaseFunctions {
    /** The backend's user records: first_name, last_name and profile_image of a uid. */
    public interface UserDirectory {
        Map<String, Object> profile(String uid);
    }

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    volatile UserDirectory userDirectory = uid -> null;

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public void setUserDirectory(UserDirectory userDirectory) {
        this.userDirectory = userDirectory;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }
}
