// Stand-in for Firebase Firestore (not served), the chat backend's store: documents kept in memory,
// queries answered from them, and snapshot listeners told of each change on the main thread.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore db;
    final String path;
    private final String arrayField;
    private final Object arrayValue;

    Query(FirebaseFirestore db, String path, String arrayField, Object arrayValue) {
        this.db = db;
        this.path = path;
        this.arrayField = arrayField;
        this.arrayValue = arrayValue;
    }

    /** The documents whose array field holds the value. */
    public Query whereArrayContains(String field, Object value) {
        // Only one filter is kept, so a second call replaces the first, where Firestore applies
        // both.
        return new Query(db, path, field, value);
    }

    /** The matching documents now, by id. */
    public Map<String, Map<String, Object>> getDocuments() {
        return matches();
    }

    Map<String, Map<String, Object>> matches() {
        // Matches come in the store's insertion order, where Firestore orders results by document
        // id.
        Map<String, Map<String, Object>> found = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> document : db.readCollection(path).entrySet()) {
            Object array = document.getValue().get(arrayField);
            if (arrayField == null || (array instanceof List && ((List<?>) array).contains(arrayValue))) {
                found.put(document.getKey(), document.getValue());
            }
        }
        return found;
    }

    /**
     * First all the matching documents as ADDED, then each change to the matches.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Map<String, Map<String, Object>> seen = new LinkedHashMap<>();
        boolean[] first = {true};
        FirebaseFirestore.SnapshotListener[] self = new FirebaseFirestore.SnapshotListener[1];
        self[0] = () -> {
            if (!db.isListening(self[0])) {
                return;
            }
            Map<String, Map<String, Object>> now = matches();
            List<DocumentChange> changes = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> document : now.entrySet()) {
                Map<String, Object> before = seen.get(document.getKey());
                if (before == null || !Objects.equals(before, document.getValue())) {
                    changes.add(new DocumentChange(before == null ? DocumentChange.Type.ADDED : DocumentChange.Type.MODIFIED,
                            new QueryDocumentSnapshot(document.getKey(), document.getValue())));
                }
            }
            for (Map.Entry<String, Map<String, Object>> document : seen.entrySet()) {
                if (!now.containsKey(document.getKey())) {
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED, new QueryDocumentSnapshot(document.getKey(), document.getValue())));
                }
            }
            seen.clear();
            seen.putAll(now);
            if (first[0] || !changes.isEmpty()) {
                first[0] = false;
                // The error is always null here; Firestore can instead pass an exception and a
                // null snapshot.
                listener.onEvent(new QuerySnapshot(changes), null);
            }
        };
        return db.listen(self[0]);
    }
}
