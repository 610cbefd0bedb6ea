/*
 * Passes a click on to onDebouncedClick only if more than 1000 ms of uptime have passed since the
 * last click passed on; clicks in between are dropped and do not restart the interval.
 */
package com.dorrorex.listener;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {
    public DebouncedClickListener() {
    }

    public abstract void onDebouncedClick();

    @Override
    public final void onClick(View view) {
        long time = SystemClock.uptimeMillis();
        if (time - mLastClickTime > MIN_INTERVAL_MS) {
            mLastClickTime = time;
            onDebouncedClick();
        }
    }

    private long mLastClickTime = 0; // last click tick

    private static final int MIN_INTERVAL_MS = 1000; // at least 1 sec between click
}
