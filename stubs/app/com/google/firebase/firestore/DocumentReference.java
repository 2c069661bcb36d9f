// Stand-in for Firebase Firestore (not served), the chat backend's store: documents kept in memory,
// queries answered from them, and snapshot listeners told of each change on the main thread.
package com.google.firebase.firestore;

import java.util.Map;
import java.util.Objects;

public final class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, path + "/" + name);
    }

    /** The document now (exists() is false for none). */
    public DocumentSnapshot get() {
        return new DocumentSnapshot(getId(), db.read(path));
    }

    /** Replaces the document's data. */
    public void set(Map<String, Object> data) {
        db.write(path, data);
    }

    /** The document at once, then after each change to it. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        Object[] seen = {new Object()};
        FirebaseFirestore.SnapshotListener[] self = new FirebaseFirestore.SnapshotListener[1];
        self[0] = () -> {
            Map<String, Object> now = db.read(path);
            if (db.isListening(self[0]) && !Objects.equals(seen[0], now)) {
                seen[0] = now;
                listener.onEvent(new DocumentSnapshot(getId(), now), null);
            }
        };
        return db.listen(self[0]);
    }
}
