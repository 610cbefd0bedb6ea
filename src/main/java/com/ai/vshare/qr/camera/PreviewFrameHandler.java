/*
 * Passes single camera preview frames to a Handler. Each frame goes as a message that carries the
 * frame bytes, with the preview width as arg1 and the height as arg2. setPreviewHandler() arms a
 * handler, and that handler receives only one frame.
 */
package com.ai.vshare.qr.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

public class PreviewFrameHandler
        implements Camera.PreviewCallback {

    private static final String TAG = PreviewFrameHandler.class.getSimpleName();

    private final CameraConfigManager configManager;

    private Handler handler;

    private int message;

    public PreviewFrameHandler(CameraConfigManager configManager) {
        this.configManager = configManager;
    }

    public final void setPreviewHandler(Handler handler, int message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera theCamera) {
        Point cameraResolution = configManager.cameraResolution;
        Handler thePreviewHandler = handler;
        // A frame is dropped while the preview size is still unknown or no handler is armed.
        if (cameraResolution != null && thePreviewHandler != null) {
            Message message =
                    thePreviewHandler.obtainMessage(this.message, cameraResolution.x,
                            cameraResolution.y, data);
            message.sendToTarget();
            // Clearing the handler drops later frames until setPreviewHandler() arms it again.
            handler = null;
        }
    }

}
