// Stand-in for the maker's com.pi.general library (not served): asks Android for a fragment's
// permissions and reads the answer.
package com.pi.general;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionRequester {
    private static final int REQUEST_CODE = 7001;

    private final Fragment fragment;
    private final String[] permissions;

    /** requireAll: whether every permission must be granted (the only way this class asks). */
    public PermissionRequester(Fragment fragment, String[] permissions, boolean requireAll) {
        this.fragment = fragment;
        this.permissions = permissions;
    }

    public boolean hasPermissions() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions() {
        fragment.requestPermissions(permissions, REQUEST_CODE);
    }

    public boolean isOnRequestPermissionResultGranted(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
