// Stand-in for Firebase Firestore (not served), the chat backend's store: documents kept in memory,
// queries answered from them, and snapshot listeners told of each change on the main thread.
package com.google.firebase.firestore;

public final class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path, null, null);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, path + "/" + id);
    }

    /** A new document with a generated id. */
    public DocumentReference document() {
        return document(FirebaseFirestore.newId());
    }
}
