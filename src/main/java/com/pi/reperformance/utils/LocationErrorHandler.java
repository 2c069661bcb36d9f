/*
 * Static helper that turns the two location exceptions from AbstractMapActivity into a dialog
 * whose Settings button opens the matching system screen; Cancel just closes it.
 */
package com.pi.reperformance.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.pi.reperformance.AbstractMapActivity;
import com.pi.reperformance.R;

public final class LocationErrorHandler {
    private LocationErrorHandler() {
    }

    /**
     * For a refused permission, offers the app's settings; for an unknown location, the location
     * settings. Other errors are left to the caller.
     */
    public static void handleLocationErrorWithDialogs(Activity activity, Throwable error) {
        Intent settings;
        int message;
        if (error instanceof AbstractMapActivity.LocationPermissionDeniedException) {
            message = R.string.error_location_permission;
            // A package: URI naming this app opens the settings screen on this app's own details
            // page, where the permission can be granted.
            settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        } else if (error instanceof AbstractMapActivity.LocationUnavailableException) {
            message = R.string.error_location_unavailable;
            settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        } else {
            return;
        }
        // settings is assigned exactly once on each branch that reaches here, which keeps it
        // effectively final for the lambda below.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.settings, (dialog, which) -> activity.startActivity(settings))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
