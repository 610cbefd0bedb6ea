package com.ai.vshare.qr.camera.open;

import android.hardware.Camera;

/**
 * Opens the back-facing camera, or the camera with a given id. Returns null when there is no
 * camera or it cannot be opened.
 */
@SuppressWarnings("deprecation") // camera APIs
public final class CameraOpener {

    private CameraOpener() {
    }

    public static Camera open() {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            return null;
        }
        int index = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first back-facing camera; when none matches, index ends equal to count and
        // camera 0 is used.
        while (index < count) {
            Camera.getCameraInfo(index, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
            index++;
        }
        // no back-facing camera: the first one is used
        return open(index < count ? index : 0);
    }

    public static Camera open(int cameraId) {
        // An id outside 0..count-1 gives null without calling Camera.open.
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            return null;
        }
        try {
            // Camera.open throws RuntimeException when the camera is busy or cannot be connected;
            // that becomes null too.
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
