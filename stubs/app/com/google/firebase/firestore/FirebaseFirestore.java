// Stand-in for Firebase Firestore (not served), the chat backend's store: documents kept in memory,
// queries answered from them, and snapshot listeners told of each change on the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Every document by its path ("conversations/a", "conversations/a/messages/b"). */
    private final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
    private final List<SnapshotListener> listeners = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    interface SnapshotListener {
        /** Tells the listener what changed, if anything did; on the main thread. */
        void update();
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** Forgets every document. */
    public synchronized Task<Void> clearPersistence() {
        documents.clear();
        listeners.clear();
        return Tasks.forResult(null);
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : new LinkedHashMap<>(data);
    }

    /** The documents directly in a collection, by id. */
    synchronized Map<String, Map<String, Object>> readCollection(String collectionPath) {
        Map<String, Map<String, Object>> found = new LinkedHashMap<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            String rest = document.getKey().substring(Math.min(document.getKey().length(), prefix.length()));
            if (document.getKey().startsWith(prefix) && !rest.contains("/")) {
                found.put(rest, new LinkedHashMap<>(document.getValue()));
            }
        }
        return found;
    }

    synchronized void write(String path, Map<String, Object> data) {
        if (data == null) {
            documents.remove(path);
        } else {
            documents.put(path, new LinkedHashMap<>(data));
        }
        for (SnapshotListener listener : new ArrayList<>(listeners)) {
            mainThread.post(listener::update);
        }
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    synchronized ListenerRegistration listen(SnapshotListener listener) {
        listeners.add(listener);
        mainThread.post(listener::update);
        return () -> {
            synchronized (FirebaseFirestore.this) {
                listeners.remove(listener);
            }
        };
    }

    synchronized boolean isListening(SnapshotListener listener) {
        return listeners.contains(listener);
    }
}
