package com.ai.vshare.qr.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps the camera focusing while the preview runs: asks for an auto focus, and again two seconds
 * after each one ends, until stop(). Cameras without an auto or macro focus mode are left alone.
 */
@SuppressWarnings("deprecation") // camera APIs
public final class AutoFocusManager implements Camera.AutoFocusCallback {
    private static final long INTERVAL_MS = 2000L;
    private static final List<String> FOCUS_MODES = Arrays.asList(
            Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_MACRO);

    private final Camera camera;
    private final boolean useAutoFocus;
    /**
     * The main looper, so the delayed focus runs on the main thread whichever thread calls back.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean stopped;
    private boolean focusing;

    private final Runnable focusTask = new Runnable() {
        @Override
        public void run() {
            start();
        }
    };

    public AutoFocusManager(Camera camera) {
        this.camera = camera;
        String mode = camera.getParameters().getFocusMode();
        // Read once here; a focus mode set later does not change this choice.
        this.useAutoFocus = mode != null && FOCUS_MODES.contains(mode);
        start();
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera theCamera) {
        // Cleared first so the next start() may ask again.
        focusing = false;
        // After stop() no new round is posted.
        if (!stopped) {
            handler.postDelayed(focusTask, INTERVAL_MS);
        }
    }

    synchronized void start() {
        if (useAutoFocus && !stopped && !focusing) {
            try {
                camera.autoFocus(this);
                // Set only after autoFocus accepted the request, so a refused call leaves focusing
                // false for the retry.
                focusing = true;
            } catch (RuntimeException e) {
                // the camera refused: try again later
                handler.postDelayed(focusTask, INTERVAL_MS);
            }
        }
    }

    public synchronized void stop() {
        stopped = true;
        // Drops a posted retry so that no focus starts after stop.
        handler.removeCallbacks(focusTask);
        if (useAutoFocus) {
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException e) {
                // the camera may already be released
            }
        }
    }
}
