/*
 * Vibrates the device for 200 ms through the activity's vibrator service when asked. It does
 * nothing when that service is unavailable, and calls are synchronized.
 */
package com.ai.vshare.qr.scan;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public final class VibratorHelper {
    private final Activity activity;
    private boolean enabled = true;

    public VibratorHelper(Activity activity) {
        this.activity = activity;
    }

    public final synchronized void vibrate() {
        if (this.enabled) {
            Vibrator vibrator = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200L);
            }
        }
    }
}
