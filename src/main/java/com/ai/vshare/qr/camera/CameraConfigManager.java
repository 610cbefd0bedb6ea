package com.ai.vshare.qr.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;

import java.util.List;

/**
 * Picks the preview size for the screen and sets the camera's parameters (preview size, focus).
 * CameraManager fills screenResolution and cameraResolution when it first opens the camera.
 */
@SuppressWarnings("deprecation") // camera APIs
public final class CameraConfigManager {
    final Context context;
    public Point screenResolution;
    public Point cameraResolution;

    public CameraConfigManager(Context context) {
        this.context = context;
    }

    public static Point getScreenResolution(Display display) {
        Point point = new Point();
        display.getSize(point);
        return point;
    }

    /**
     * The supported size whose aspect ratio is closest to the screen's, the larger one on a tie;
     * the camera's current size when it lists none.
     */
    public Point findBestPreviewSize(Camera.Parameters parameters, Point screen) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size current = parameters.getPreviewSize();
        // Without a supported list, the camera keeps its current size.
        if (sizes == null || sizes.isEmpty()) {
            return new Point(current.width, current.height);
        }
        // Long side over short side, so orientation does not matter: a 1080x1920 screen gives
        // 1.777.
        double screenRatio = (double) Math.max(screen.x, screen.y) / Math.min(screen.x, screen.y);
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Sizes are compared the same way: 1280x720 gives 1.777, a difference of 0 from that
            // screen.
            int w = Math.max(size.width, size.height);
            int h = Math.min(size.width, size.height);
            double diff = Math.abs((double) w / h - screenRatio);
            // Differences within 1e-6 count as a tie, and the tie goes to the larger area:
            // 1920x1080 beats 1280x720. The first size is always taken as a start.
            if (best == null || diff < bestDiff - 1e-6
                    || (Math.abs(diff - bestDiff) <= 1e-6 && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return new Point(best.width, best.height);
    }

    public void setDesiredCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        // Without parameters, the camera is left unchanged.
        if (parameters == null) {
            return;
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null) {
            // Auto focus is preferred, with macro as the fallback. With neither, the focus mode is
            // left as it is.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            }
        }
        // The preview size is set only once cameraResolution has been filled.
        if (cameraResolution != null) {
            parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        }
        camera.setParameters(parameters);
        // the preview runs in landscape; the scan screen is portrait
        camera.setDisplayOrientation(90);
    }
}
