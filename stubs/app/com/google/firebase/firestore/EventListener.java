// Stand-in for Firebase Firestore (not served), the chat backend's store: documents kept in memory,
// queries answered from them, and snapshot listeners told of each change on the main thread.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
