/*
 * Holds the app's default SharedPreferences in a static field; init must run with a context before
 * getPreferences, which otherwise throws IllegalStateException. A second init replaces the stored
 * instance.
 */
package com.pi.reperformance.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

@SuppressWarnings("WeakerAccess")
public final class PreferencesManager {

    private static SharedPreferences instance;

    public static void init(Context context) {
        instance = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getPreferences() {

        if (instance == null) {
            throw new IllegalStateException("Preferences not initialized. Call PreferencesManager.init(context) first");
        }

        return instance;
    }
}
