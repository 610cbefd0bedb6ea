/*
 * Drives CaptureActivity's scan loop. The constructor starts a DecodeThread and the camera
 * preview, then asks for the first preview frame for the decode thread's handler. Messages come
 * back by their what code: a retry request, a decode Result, a direct frame request, or a finished
 * Intent. requestDecode asks for a frame only from IDLE, so repeated retries do not stack. A
 * Result either shows text that is not a payload and keeps the activity open, or returns the
 * payload to the caller and finishes.
 */
package com.ai.vshare.qr.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ai.vshare.R;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.qr.activity.CaptureActivity;
import com.ai.vshare.qr.camera.CameraManager;
import com.ai.vshare.qr.decode.DecodeThread;
import com.ai.vshare.qr.encode.QrPayloadCodec;
import com.google.zxing.Result;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.CommonUtils;

public final class CaptureHandler extends Handler {
    private final CaptureActivity activity;
    public final CameraManager cameraManager;
    public final DecodeThread decodeThread;
    public int state;

    public static final class State {
        public static final int DECODING;
        public static final int IDLE;
        public static final int DONE;
        private static final int[] VALUES;

        protected State() {
        }

        static {
            DECODING = 1;
            IDLE = 2;
            DONE = 3;
            VALUES = new int[]{DECODING, IDLE, DONE};
        }
    }

    public CaptureHandler(CaptureActivity captureActivity, CameraManager cameraManager) {
        this.activity = captureActivity;
        this.decodeThread = new DecodeThread(captureActivity);
        this.decodeThread.start();
        this.state = State.IDLE;
        this.cameraManager = cameraManager;
        // The preview must be running before a frame is requested, and state was set to IDLE above
        // so this first request goes through.
        cameraManager.startPreview();
        requestDecode();
    }

    @Override
    public final void handleMessage(Message message) {
        if (message.what == R.id.fw) {
            requestDecode();
        } else if (message.what == R.id.bj) {
            // Going back to IDLE lets the next R.id.fw message ask for another frame through
            // requestDecode.
            this.state = State.IDLE;
            Bundle data = message.getData();
            CaptureActivity captureActivity = this.activity;
            Result result = (Result) message.obj;
            // Each result restarts the five-minute countdown.
            captureActivity.inactivityTimer.start();
            // Text that is not a type-1 payload is shown in an overlay with a ResumeScanCallback
            // and logged with the raw text as "sco". The activity does not finish in this case.
            if (!QrPayloadCodec.isVersionOne(result.getText())) {
                OverlayTips.showMessage(captureActivity, result.getText(), new CaptureActivity.ResumeScanCallback(captureActivity));
                // Without a start mark (CaptureActivity sets it) no duration is logged.
                long elapsed = CommonUtils.getElapsedTime("qrScanStartTime", System.currentTimeMillis());
                if (elapsed > -1L) {
                    WaLog.Builder builder = new WaLog.Builder();
                    builder.logType = "event";
                    builder.module = "qrs";
                    builder.action = "s_o";
                    builder.time = CommonUtils.formatDuration(elapsed);
                    WaLog.Builder withParam = builder.putExtra("sco", result.getText());
                    withParam.page = "pqr";
                    withParam.send();
                }
            } else {
                captureActivity.vibratorHelper.vibrate();
                Intent intent = new Intent();
                // The message's own Bundle gets the crop rectangle size and the text, and then
                // becomes the extras of the result Intent.
                data.putInt("width", captureActivity.cropRect.width());
                data.putInt("height", captureActivity.cropRect.height());
                data.putString("result", result.getText());
                intent.putExtras(data);
                captureActivity.setResult(Activity.RESULT_OK, intent);
                long elapsed = CommonUtils.getElapsedTime("qrScanStartTime", System.currentTimeMillis());
                if (elapsed > -1L) {
                    WaLog.Builder builder = new WaLog.Builder();
                    builder.logType = "event";
                    builder.module = "qrs";
                    builder.action = "s_o";
                    builder.time = CommonUtils.formatDuration(elapsed);
                    builder.page = "pqr";
                    builder.send();
                }
                captureActivity.finish();
            }
        } else if (message.what == R.id.bi) {
            // Unlike requestDecode, this asks for a frame whatever the current state is.
            this.state = State.DECODING;
            this.cameraManager.requestPreviewFrame(this.decodeThread.getHandler());
        } else if (message.what == R.id.g0) {
            // The Intent in obj is handed straight back as the activity's result.
            this.activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
            this.activity.finish();
        }
    }

    private void requestDecode() {
        // A request that arrives while DECODING is dropped, so no second frame is queued.
        if (this.state == State.IDLE) {
            this.state = State.DECODING;
            this.cameraManager.requestPreviewFrame(this.decodeThread.getHandler());
        }
    }
}
