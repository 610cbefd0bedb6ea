/*
 * Robolectric tests for CaptureActivity's scan loop. Each test sets up the activity and calls
 * surfaceCreated so the shadow camera opens and a scan handler exists. It hands a synthetic NV21
 * preview frame to the camera's preview callback, then idles the main looper until the activity
 * finishes. The result intent must carry the payload encoded into the frame. One test decodes the
 * first frame; the other starts with a blank frame and then sends a code frame once the handler is
 * decoding again.
 */
package com.ai.vshare.qr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ai.vshare.R;
import com.ai.vshare.data.model.FileEntry;
import com.ai.vshare.qr.encode.QrPayloadCodec;
import com.config.ShareConfigBuilder;
import com.dorrorex.stats.StatsReporter;
import com.dorrorex.util.AppContextHolder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CoreCaptureActivityTest {

    @Before
    public void setUp() {
        // The context holder and the config are set up before the activity is built, since the
        // activity is created with them in place.
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        // Points stats reporting at a local address, so any reports the activity makes don't leave
        // the machine.
        StatsReporter.statsUrl = "http://127.0.0.1:9/";
        new ShareConfigBuilder().build(RuntimeEnvironment.getApplication());
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The shadow camera only has what the test registers: one back-facing camera at id 0.
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * A YUV (NV21) preview frame of the given size with the code drawn in its middle, turned a
     * quarter as a phone's landscape camera sensor sees a code held upright (drawn upright, ZXing's
     * detector misses about one in thirteen of the hotspot codes that the scan test makes).
     */
    public static byte[] frameOf(String text, int width, int height) throws Exception {
        // The code takes half of the smaller side; for example, a 640x480 preview gets a 240x240
        // code.
        int side = Math.min(width, height) / 2;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // An NV21 frame holds width*height luminance bytes and then half that many chroma bytes;
        // 640x480 gives 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Filling with 0xff makes every luminance byte white; only the luminance plane is drawn on
        // below.
        Arrays.fill(frame, (byte) 0xff);
        // These offsets centre the code; for 640x480 with a 240-pixel code, left is 200 and top is
        // 120.
        int left = (width - matrix.getWidth()) / 2;
        int top = (height - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // BitMatrix.get takes (x, y). Reading (y, width-1-x) takes the code's column y
                // from the bottom up, which turns it a quarter turn. Because the code is square,
                // the indices stay in range.
                if (matrix.get(y, matrix.getWidth() - 1 - x)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void previewFrameOfAHotspotCodeIsReturnedAsTheResult() throws Exception {
        // The entry's path and name are what QrPayloadCodec packs into the payload that the scan
        // must return unchanged.
        FileEntry entry = new FileEntry();
        entry.path = "swof-Bob-2>;n=x";
        entry.name = "Bob";
        String payload = QrPayloadCodec.encode(entry);

        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity activity = controller.get();
        SurfaceHolder holder = ((SurfaceView) activity.findViewById(R.id.qr_capture_preview)).getHolder();
        // surfaceCreated is called by hand to open the camera and start the scan handler.
        activity.surfaceCreated(holder);
        assertNotNull("the scan loop runs once the camera is open", activity.getHandler());

        // The frame is built at the configured preview resolution, so its byte length and layout
        // match what the decoder reads.
        Camera camera = activity.getHandler().cameraManager.camera;
        Point size = activity.getHandler().cameraManager.configManager.cameraResolution;
        shadowOf(camera).invokePreviewCallback(frameOf(payload, size.x, size.y));

        // Polls for up to ten seconds, idling the main looper so that messages posted to it,
        // including the decoded result, get handled.
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String result = shadowOf(activity).getResultIntent().getStringExtra("result");
        assertEquals(payload, result);
        // Decoding the result again must give back the path that was encoded.
        assertEquals("swof-Bob-2>;n=x", QrPayloadCodec.decode(result).path);
        // Runs the activity through pause, stop and destroy so the camera and scan loop it started
        // are shut down.
        controller.pause().stop().destroy();
    }

    @Test
    public void frameWithoutACodeAsksForTheNextFrame() throws Exception {
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity activity = controller.get();
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.qr_capture_preview)).getHolder());
        Camera camera = activity.getHandler().cameraManager.camera;
        Point size = activity.getHandler().cameraManager.configManager.cameraResolution;
        // 0x80 makes the whole frame a flat mid-grey, with no code for the decoder to find.
        byte[] blank = new byte[size.x * size.y * 3 / 2];
        Arrays.fill(blank, (byte) 0x80);
        shadowOf(camera).invokePreviewCallback(blank);

        // Even an empty FileEntry encodes to a payload, and the second frame must return exactly
        // that payload.
        String payload = QrPayloadCodec.encode(new FileEntry());
        long end = System.currentTimeMillis() + 10000;
        boolean sent = false;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // the failed frame makes the handler ask the camera for another one
            if (!sent && activity.getHandler().state == com.ai.vshare.qr.scan.CaptureHandler.State.DECODING
                    && shadowOf(camera).isPreviewing()) {
                // Waits and idles again before handing in the code frame; sent ensures this
                // happens only once, even if the loop sees the same state again.
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idle();
                shadowOf(camera).invokePreviewCallback(frameOf(payload, size.x, size.y));
                sent = true;
            }
            Thread.sleep(20);
        }
        // Finishing with the second payload shows that the blank frame did not end the scan, and
        // that the next frame was decoded.
        assertTrue(activity.isFinishing());
        assertEquals(payload, shadowOf(activity).getResultIntent().getStringExtra("result"));
        controller.pause().stop().destroy();
    }
}
