// Stand-in for the maker's com.pi.general library (not served): a click listener that ignores
// clicks coming faster than one a second.
package com.pi.general;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedOnClickListener implements View.OnClickListener {
    private static final long MINIMUM_INTERVAL_MSEC = 1000;
    private long lastClick = -MINIMUM_INTERVAL_MSEC;

    public abstract void onDebouncedClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (now - lastClick >= MINIMUM_INTERVAL_MSEC) {
            lastClick = now;
            onDebouncedClick(v);
        }
    }
}
