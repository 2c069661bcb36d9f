// Stand-in for Firebase Instance ID (not served): this install's push registration token, made
// once and kept until deleted.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String id = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        String current = id;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return current;
            }

            @Override
            public String getToken() {
                return "fcm-" + current;
            }
        });
    }

    /** Forgets the registration; the next one gets a new token. */
    public synchronized void deleteInstanceId() {
        id = UUID.randomUUID().toString();
    }
}
