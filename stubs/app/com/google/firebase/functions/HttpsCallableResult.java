// Stand-in for Firebase Cloud Functions (not served): the chat backend's five callables, run for real
// against the in-memory Firestore as the signed-in user. Names and pictures come from the user
// directory that the backend replacement sets.
package com.google.firebase.functions;

public final class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
