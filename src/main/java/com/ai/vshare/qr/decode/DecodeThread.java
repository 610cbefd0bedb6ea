/*
 * Runs a Looper on its own thread so that preview frames are decoded away from the UI thread. The
 * constructor only names the thread, and run() builds the DecodeHandler. getHandler() blocks on a
 * latch until run() has set the handler, so callers must start the thread before asking for it.
 * Each R.id.bh frame is cropped, binarised and read as a QR code, and the shared reader is reset
 * after every frame. The Result, or R.id.bi when none is found, is posted to whatever handler the
 * activity returns at that moment.
 */
package com.ai.vshare.qr.decode;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ai.vshare.R;
import com.ai.vshare.qr.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames off the UI thread. A frame arrives as R.id.bh (arg1 width, arg2 height,
 * obj the YUV bytes); the crop rectangle of the activity is read for a QR code, and the outcome
 * goes back to the activity's CaptureHandler as R.id.bj (obj the Result) or R.id.bi.
 */
public final class DecodeThread extends Thread {
    private final CaptureActivity activity;
    /**
     * Counted down once run() has created the handler; getHandler() waits on it so it does not
     * return the field before this thread has set it.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    public DecodeThread(CaptureActivity activity) {
        this.activity = activity;
        setName("DecodeThread");
    }

    public Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        // prepare() must come before the Handler is made, because the Handler binds to this
        // thread's Looper; loop() then blocks here until the looper quits.
        Looper.prepare();
        handler = new DecodeHandler(activity);
        handlerReady.countDown();
        Looper.loop();
    }

    static final class DecodeHandler extends Handler {
        private final CaptureActivity activity;
        /**
         * One reader per handler, used only from this thread's looper, so frames are decoded one
         * at a time.
         */
        private final MultiFormatReader reader = new MultiFormatReader();

        DecodeHandler(CaptureActivity activity) {
            this.activity = activity;
            // Limiting formats to QR_CODE keeps the reader from trying other barcode types on each
            // frame, and text is read as UTF-8.
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            reader.setHints(hints);
        }

        @Override
        public void handleMessage(Message message) {
            // Other message codes are ignored.
            if (message.what == R.id.bh) {
                decode((byte[]) message.obj, message.arg1, message.arg2);
            }
        }

        private void decode(byte[] data, int width, int height) {
            Result result = null;
            Rect rect = activity.cropRect;
            // The crop is used only if it fits the frame; for example, a 640x480 frame with a rect
            // whose right edge is 700 is read in full as 0,0,640,480.
            if (rect == null || rect.right > width || rect.bottom > height) {
                rect = new Rect(0, 0, width, height);
            }
            try {
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                        rect.left, rect.top, rect.width(), rect.height(), false);
                // decodeWithState keeps the hints set in the constructor rather than replacing
                // them on each call.
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException | IllegalArgumentException e) {
                // no code in this frame
            } finally {
                // Reset in finally so that state from one frame does not carry into the next,
                // whether or not it decoded.
                reader.reset();
            }
            // The activity's handler is read after decoding; when it is null, the frame's outcome
            // is dropped and no message is sent.
            Handler target = activity.getHandler();
            if (target == null) {
                return;
            }
            if (result != null) {
                Message message = Message.obtain(target, R.id.bj, result);
                // The success message carries an empty Bundle alongside the Result in obj.
                message.setData(new Bundle());
                message.sendToTarget();
            } else {
                Message.obtain(target, R.id.bi).sendToTarget();
            }
        }
    }
}
