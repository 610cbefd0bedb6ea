/*
 * Runs the camera scan. onResume makes a new CameraManager and, once the preview surface exists,
 * opens the camera, works out the square scan area and starts a CaptureHandler. onPause quits the
 * decode thread's looper, stops and closes the camera, and unhooks the surface callback.
 * hasSurface keeps whether the surface still exists across pauses, so a resume either starts at
 * once or waits for surfaceCreated. The overlay callback resumes decoding by sending the handler
 * its restart message.
 */
package com.ai.vshare.qr.activity;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.ai.vshare.R;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.qr.camera.CameraManager;
import com.ai.vshare.qr.scan.CaptureHandler;
import com.ai.vshare.qr.scan.InactivityTimer;
import com.ai.vshare.qr.scan.VibratorHelper;
import com.dorrorex.util.CommonUtils;

import java.io.IOException;

/**
 * The QR scan screen: shows the camera preview and hands frames to CaptureHandler, which returns
 * a scanned payload as the result ("result" extra) or shows other text in an overlay.
 */
public final class CaptureActivity extends Activity implements SurfaceHolder.Callback {
    public InactivityTimer inactivityTimer;
    public VibratorHelper vibratorHelper;
    /** The scan area, in preview-frame pixels. */
    public Rect cropRect;
    private CameraManager cameraManager;
    private CaptureHandler handler;
    private boolean hasSurface;

    /** Dismissing the overlay of a text that is no payload resumes the scan. */
    public static final class ResumeScanCallback implements OverlayTips.OverlayCallback {
        private final CaptureActivity activity;

        public ResumeScanCallback(CaptureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onViewReady(View overlay) {
        }

        @Override
        public boolean canDismiss() {
            // Dismissing also restarts the scan, and returning true lets the overlay close.
            activity.restartScan();
            return true;
        }

        @Override
        public void onConfirm() {
            activity.restartScan();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.qr_capture);
        inactivityTimer = new InactivityTimer(this);
        vibratorHelper = new VibratorHelper(this);
        CommonUtils.markStartTime("qrScanStartTime", System.currentTimeMillis());
        findViewById(R.id.qr_capture_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new CameraManager on each resume, since onPause closed the last one.
        cameraManager = new CameraManager(getApplication());
        // Cleared so initCamera makes a new handler for the newly opened camera.
        handler = null;
        inactivityTimer.onResume();
        SurfaceHolder holder = ((SurfaceView) findViewById(R.id.qr_capture_preview)).getHolder();
        // A surface kept from before the pause can be used at once; otherwise surfaceCreated opens
        // the camera.
        if (hasSurface) {
            initCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        if (handler != null) {
            // Stops the decode loop, then drops pending messages so none of them runs after the
            // camera is closed below.
            handler.decodeThread.getHandler().getLooper().quit();
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        inactivityTimer.cancelTask();
        cameraManager.stopPreview();
        cameraManager.close();
        // The callback was added only when no surface existed at resume.
        if (!hasSurface) {
            ((SurfaceView) findViewById(R.id.qr_capture_preview)).getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    public CaptureHandler getHandler() {
        return handler;
    }

    void restartScan() {
        if (handler != null) {
            // Does nothing while no handler exists, for example after onPause or when the camera
            // failed to open.
            handler.sendEmptyMessage(R.id.fw);
        }
    }

    private void initCamera(SurfaceHolder holder) {
        // Already open: the camera, scan area and handler are left as they are.
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.openDriver(holder);
            Point preview = cameraManager.configManager.cameraResolution;
            // a centred square of three quarters of the frame's shorter side
            int side = Math.min(preview.x, preview.y) * 3 / 4;
            // For example, a 1280x720 preview gives side 540, left 370 and top 90, so the area
            // spans 370 to 910 across and 90 to 630 down.
            int left = (preview.x - side) / 2;
            int top = (preview.y - side) / 2;
            cropRect = new Rect(left, top, left + side, top + side);
            if (handler == null) {
                handler = new CaptureHandler(this, cameraManager);
            }
        } catch (IOException | RuntimeException e) {
            // no camera: the screen stays without a preview
            cameraManager.close();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only the first creation opens the camera; hasSurface stays true until surfaceDestroyed.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next onResume then waits for a new surface before opening the camera.
        hasSurface = false;
    }
}
