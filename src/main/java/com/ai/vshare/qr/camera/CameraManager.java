package com.ai.vshare.qr.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.ai.vshare.R;

import java.io.IOException;

/**
 * This object wraps the Camera service object and expects to be the only one talking to it. The
 * implementation encapsulates the steps needed to take preview-sized images, which are used for
 * both preview and decoding.
 */
@SuppressWarnings("deprecation") // camera APIs
public class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();

    private final Context context;

    public final CameraConfigManager configManager;

    private boolean previewing;

    private final PreviewFrameHandler previewCallback;

    private AutoFocusManager autoFocus;

    public Camera camera;

    /**
     * Negative opens the default camera. A value of 0 or more opens that camera id.
     */
    private int cameraId = -1; // negative: open the default camera

    private boolean previewConfigured;

    public CameraManager(Context context) {
        this.context = context;
        this.configManager = new CameraConfigManager(context);
        this.previewCallback = new PreviewFrameHandler(configManager);
    }

    /**
     * Opens the camera driver and initializes the hardware parameters.
     *
     * @param holder The surface object which the camera will draw preview frames into.
     * @throws IOException Indicates the camera driver failed to open.
     */

    public final synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // An already open camera is reused. Only the first call opens the hardware.
        Camera theCamera = camera;
        if (theCamera == null) {
            if (cameraId >= 0) {
                theCamera = com.ai.vshare.qr.camera.open.CameraOpener.open(cameraId);
            } else {
                theCamera = com.ai.vshare.qr.camera.open.CameraOpener.open();
            }
            if (theCamera == null) {
                // Failure to open is reported as IOException, as documented for this method.
                throw new IOException();
            }
            camera = theCamera;
        }
        // The surface is set on every call, so a new holder takes effect even when the camera is
        // already open.
        theCamera.setPreviewDisplay(holder);

        // 配置预览参数
        if (!previewConfigured) {
            // Screen and preview sizes are computed once per manager. Later opens, including after
            // close(), reuse cameraResolution.
            previewConfigured = true;
            CameraConfigManager manager = configManager;
            Camera.Parameters parameters = theCamera.getParameters();
            Display display = ((WindowManager) manager.context
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            new Point();
            manager.screenResolution = CameraConfigManager.getScreenResolution(display);
            new StringBuilder("Screen resolution: ").append(manager.screenResolution);
            // the camera works in landscape, so use the longer side as width
            Point screenResolutionForCamera = new Point();
            screenResolutionForCamera.x = manager.screenResolution.x;
            screenResolutionForCamera.y = manager.screenResolution.y;
            // The preview runs in landscape, so the sides are swapped when needed. For example, a
            // portrait 1080x1920 screen is matched as 1920x1080.
            if (manager.screenResolution.x < manager.screenResolution.y) {
                screenResolutionForCamera.x = manager.screenResolution.y;
                screenResolutionForCamera.y = manager.screenResolution.x;
            }
            manager.cameraResolution =
                    manager.findBestPreviewSize(parameters, screenResolutionForCamera);
            new StringBuilder("Camera resolution x: ").append(manager.cameraResolution.x);
            new StringBuilder("Camera resolution y: ").append(manager.cameraResolution.y);
        }

        // 设置预览参数
        Camera.Parameters parameters = theCamera.getParameters();
        // Snapshot of the current parameters, so the driver can be restored if it rejects the
        // desired ones.
        String parametersFlattened = parameters == null ? null : parameters.flatten(); // Save
        // these,
        // temporarily
        try {
            configManager.setDesiredCameraParameters(theCamera);
        } catch (RuntimeException re) {
            // Reset:
            if (parametersFlattened != null) {
                parameters = theCamera.getParameters();
                parameters.unflatten(parametersFlattened);
                try {
                    theCamera.setParameters(parameters);
                    configManager.setDesiredCameraParameters(theCamera);
                } catch (RuntimeException re2) {
                    // Well, darn. Give up
                }
            }
        }
    }

    public final synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * Closes the camera driver if still in use.
     */
    public final synchronized void close() {
        // After release the reference is cleared, so isOpen() turns false and the next openDriver
        // opens the hardware again.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Asks the camera hardware to begin drawing preview frames to the screen.
     */
    public final synchronized void startPreview() {
        Camera theCamera = camera;
        // Does nothing if the camera is closed or already previewing. A new AutoFocusManager is
        // made for each preview start.
        if (theCamera != null && !previewing) {
            theCamera.startPreview();
            previewing = true;
            autoFocus = new AutoFocusManager(camera);
        }
    }

    /**
     * Tells the camera to stop drawing preview frames.
     */
    public final synchronized void stopPreview() {
        // Autofocus is stopped before the preview, since camera autofocus is only valid while the
        // preview is active.
        if (autoFocus != null) {
            autoFocus.stop();
            autoFocus = null;
        }
        if (camera != null && previewing) {
            camera.stopPreview();
            // Clears the target handler so a frame arriving after the stop is not delivered.
            previewCallback.setPreviewHandler(null, 0);
            previewing = false;
        }
    }

    /**
     * Asks the camera hardware to send us a preview frame. The data will be passed to the
     * codeHandler.
     *
     * @param codeHandler The handler to send the message to.
     */
    public final synchronized void requestPreviewFrame(Handler codeHandler) {
        Camera theCamera = camera;
        if (theCamera != null && previewing) {
            // One-shot callback: each call delivers at most one frame. The caller must request
            // again for the next frame.
            previewCallback.setPreviewHandler(codeHandler, R.id.bh);
            theCamera.setOneShotPreviewCallback(previewCallback);
        }
    }

}
