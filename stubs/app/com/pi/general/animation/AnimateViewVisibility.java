// Stand-in for the maker's com.pi.general library (not served): fades a view in or out.
package com.pi.general.animation;

import android.view.View;

public final class AnimateViewVisibility {
    private static final int DEFAULT_DURATION_MSEC = 200;

    private AnimateViewVisibility() {
    }

    public static void animateViewVisible(View view) {
        animateViewVisible(view, DEFAULT_DURATION_MSEC);
    }

    public static void animateViewVisible(View view, int durationMsec) {
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setDuration(durationMsec);
    }

    public static void animateViewGone(View view) {
        animateViewGone(view, DEFAULT_DURATION_MSEC);
    }

    public static void animateViewGone(View view, int durationMsec) {
        animateOut(view, durationMsec, View.GONE);
    }

    public static void animateViewInvisible(View view, int durationMsec) {
        animateOut(view, durationMsec, View.INVISIBLE);
    }

    private static void animateOut(View view, int durationMsec, int visibility) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(durationMsec).withEndAction(() -> {
            view.setVisibility(visibility);
            view.setAlpha(1f);
        });
    }
}
