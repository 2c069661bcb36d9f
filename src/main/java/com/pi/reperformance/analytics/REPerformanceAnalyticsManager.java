/*
 * Wraps Firebase Analytics in one shared instance. init builds it once from a Context, and each
 * report method packs its arguments as string values into a fresh Bundle and logs a single event
 * through that instance.
 */
package com.pi.reperformance.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class REPerformanceAnalyticsManager {

    /**
     * Stays null until init runs. Later init calls keep the first instance and ignore their
     * Context.
     */
    public static REPerformanceAnalyticsManager instance;

    private final FirebaseAnalytics analytics;

    private REPerformanceAnalyticsManager(Context context) {
        this.analytics = FirebaseAnalytics.getInstance(context);
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new REPerformanceAnalyticsManager(context);
        }
    }

    /**
     * Recorded as Firebase's standard view-item event with the category fixed to "screen" and the
     * screen name as the item name.
     */
    public void reportScreenView(String screenName) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    /**
     * Logged under the custom event name "reperformance_event", with the three strings as
     * free-form parameters.
     */
    public void reportAction(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        params.putString("label", label);
        analytics.logEvent("reperformance_event", params);
    }
}
