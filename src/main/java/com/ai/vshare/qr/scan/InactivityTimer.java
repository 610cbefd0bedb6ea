/*
 * Finishes an activity after five minutes unless the countdown is restarted or cancelled first.
 * start replaces any running countdown with a new ShutdownTask, and cancelTask interrupts it.
 * After onResume registers the battery receiver, each battery broadcast restarts the countdown
 * when unplugged and cancels it when plugged in. shutdown cancels the countdown and unregisters
 * the receiver. The methods are synchronized so the receiver and the activity callbacks do not
 * race on finishTask.
 */
package com.ai.vshare.qr.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;

public class InactivityTimer {
    private static final String TAG = InactivityTimer.class.getSimpleName();
    private Activity activity;
    private BroadcastReceiver batteryReceiver;
    private AsyncTask<Object, Object, Object> finishTask;
    /**
     * Tracks registration so onResume never registers the receiver twice and shutdown unregisters
     * it at most once.
     */
    private boolean registered;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        this.batteryReceiver = new BatteryReceiver((byte) 0);
        this.registered = false;
        // The countdown begins at construction, before any battery state is known.
        start();
    }

    @SuppressLint({"NewApi"})
    public final synchronized void start() {
        cancelTask();
        this.finishTask = new ShutdownTask((byte) 0);
        // On API 11 and later, plain execute runs tasks one at a time on a shared serial executor.
        // The thread pool keeps this long sleep from blocking other AsyncTasks.
        if (Build.VERSION.SDK_INT >= 11) {
            this.finishTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[0]);
        } else {
            this.finishTask.execute(new Object[0]);
        }
    }

    public final synchronized void shutdown() {
        cancelTask();
        if (this.registered) {
            this.activity.unregisterReceiver(this.batteryReceiver);
            this.registered = false;
        }
    }

    private final class BatteryReceiver extends BroadcastReceiver {
        private BatteryReceiver() {
        }

        BatteryReceiver(byte b) {
            this();
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                // The timer only runs while the device is on battery
                if (intent.getIntExtra("plugged", -1) <= 0) {
                    InactivityTimer.this.start();
                } else {
                    InactivityTimer.this.cancelTask();
                }
            }
        }
    }

    private final class ShutdownTask extends AsyncTask<Object, Object, Object> {
        private ShutdownTask() {
        }

        ShutdownTask(byte b) {
            this();
        }

        @Override
        protected final Object doInBackground(Object... objArr) {
            // Finishes the activity after five minutes without activity
            try {
                Thread.sleep(300000L);
                String tag = InactivityTimer.TAG;
                InactivityTimer.this.activity.finish();
                return null;
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    public final synchronized void onResume() {
        if (!this.registered) {
            this.activity.registerReceiver(this.batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            this.registered = true;
        }
        start();
    }

    public final synchronized void cancelTask() {
        if (this.finishTask != null) {
            this.finishTask.cancel(true);
            this.finishTask = null;
        }
    }
}
