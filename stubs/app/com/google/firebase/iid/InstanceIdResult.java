// Stand-in for Firebase Instance ID (not served): this app install's registration.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
