/*
 * Runs the home screen's scan path end to end under Robolectric. A click starts CaptureActivity
 * for a result, and a synthetic camera frame carrying an encoded FileEntry is fed to its preview
 * callback. The returned result makes HomeActivity add a Wi-Fi network for the scanned SSID, which
 * the test then reports as connected before waiting for the first JSON request on a local
 * ServerSocket. setUp resets the SwofManager singleton and registers a back camera; tearDown
 * releases any transport HomeActivity created and closes the socket. The helpers for frames,
 * networks and requests come from CoreCaptureActivityTest and CoreHotspotConnectFragmentTest.
 */
package com.ai.vshare.home;

import static com.ai.vshare.home.share.views.CoreHotspotConnectFragmentTest.connectTo;
import static com.ai.vshare.home.share.views.CoreHotspotConnectFragmentTest.firstRequest;
import static com.ai.vshare.home.share.views.CoreHotspotConnectFragmentTest.network;
import static com.ai.vshare.home.share.views.CoreHotspotConnectFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceView;

import com.ai.vshare.R;
import com.ai.vshare.data.model.FileEntry;
import com.ai.vshare.home.share.views.HotspotConnectFragment;
import com.ai.vshare.qr.activity.CaptureActivity;
import com.ai.vshare.qr.encode.QrPayloadCodec;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.ShareConfig;
import com.dorrorex.SwofManager;
import com.dorrorex.stats.StatsReporter;
import com.dorrorex.util.StringCodec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Scanning a sender's QR code on the home screen joins its hotspot and greets the owner. */
@RunWith(RobolectricTestRunner.class)
public class CoreScanConnectTest {
    private Application app;
    /**
     * Local socket the joined phone is expected to contact; its OS-chosen port feeds into the SSID
     * that each test builds.
     */
    private ServerSocket owner;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both settings point outgoing traffic at loopback, the same address the owner socket
        // binds to.
        StatsReporter.statsUrl = "http://127.0.0.1:9/";
        ShareConfig.hostIp = "127.0.0.1";
        // Port 0 lets the OS pick a free port; the backlog is 5 and the socket binds to loopback
        // only.
        owner = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // a fresh start: HomeActivity makes the phone's hotspot manager
        SwofManager.getInstance().transport = null;
        SwofManager.getInstance().context = null;
        SwofManager.getInstance().isConnected = false;
        PrefsHelper.putString("firstIn", "hasIntalled");
        // Grants both storage permissions before any activity is built, so checks against them
        // succeed during setup.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers camera 0 as back-facing in the shadow camera list, so the capture screen finds
        // a back camera to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    @After
    public void tearDown() throws Exception {
        // A transport exists only if HomeActivity created one, so it is released and nulled only
        // in that case; the next setUp nulls it again.
        if (SwofManager.getInstance().transport != null) {
            SwofManager.getInstance().transport.release();
            SwofManager.getInstance().transport = null;
        }
        ShareConfig.hostIp = "192.168.43.1";
        owner.close();
    }

    @Test
    public void scannedCodeJoinsTheSenderAndSendsTheConnectRequest() throws Exception {
        // The listener starts before the home screen is built, so the owner is already accepting
        // when the phone connects.
        CompletableFuture<JSONObject> request = firstRequest(owner);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();

        home.findViewById(R.id.g9).performClick();
        // The click must start CaptureActivity for a result with request code 123; the same intent
        // is later used to deliver the result back.
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(123, scan.requestCode);

        // the sender's code: its hotspot SSID and name
        String ssid = "swof-Alice-" + StringCodec.xorString((owner.getLocalPort() - 7878) + "`utdidalice`v`0");
        FileEntry entry = new FileEntry();
        entry.path = ssid;
        entry.name = "Alice";
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // surfaceCreated is invoked by hand with the preview SurfaceView's holder, which is what
        // brings up the camera manager read on the next line.
        capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.qr_capture_preview)).getHolder());
        // The synthetic frame must match the configured camera resolution, so its size is read
        // from the camera manager before the encoded entry is drawn into it.
        Point size = capture.getHandler().cameraManager.configManager.cameraResolution;
        shadowOf(capture.getHandler().cameraManager.camera)
                .invokePreviewCallback(com.ai.vshare.qr.activity.CoreCaptureActivityTest.frameOf(QrPayloadCodec.encode(entry), size.x, size.y));
        // Decoding finishes the capture screen with RESULT_OK, and its result intent is handed to
        // the home screen unchanged.
        waitFor(capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // WifiConfiguration keeps SSIDs wrapped in double quotes, so the lookup uses the quoted
        // form.
        final String quoted = "\"" + ssid + "\"";
        waitFor(() -> network(wifiManager, quoted) != null);
        WifiConfiguration added = network(wifiManager, quoted);
        assertNotNull("the phone joins the scanned hotspot", added);

        // A WifiInfo with the same SSID and network id marks the added network as the current
        // connection, so the phone appears joined to the scanned hotspot.
        connectTo(wifiManager, new WifiInfo.Builder()
                .setSsid(ssid.getBytes(StandardCharsets.UTF_8)).setNetworkId(added.networkId).build());

        // Waits up to 15 s for the first request the owner receives, and requires its "action"
        // field to be 101.
        JSONObject hello = request.get(15, TimeUnit.SECONDS);
        assertEquals(101, hello.getInt("action"));
    }

    /** After the home screen is recreated (e.g. rotation), a scanned code still opens the connect page. */
    @Test
    public void scanAfterRecreationOpensTheConnectPage() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launcher).setup();
        // recreate() destroys and rebuilds HomeActivity, so the click and result that follow go to
        // the new instance.
        HomeActivity home = controller.recreate().get();
        home.findViewById(R.id.g9).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        FileEntry entry = new FileEntry();
        entry.path = "swof-Alice-" + StringCodec.xorString((owner.getLocalPort() - 7878) + "`utdidalice`v`0");
        entry.name = "Alice";
        // what CaptureActivity hands back for a read code
        Intent result = new Intent().putExtra("result", QrPayloadCodec.encode(entry));
        // Delivers the result directly, without the camera; the idle lets posted main-thread work
        // finish before the fragment is looked up by tag.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(home.getSupportFragmentManager()
                .findFragmentByTag(HotspotConnectFragment.class.getSimpleName()) instanceof HotspotConnectFragment);
    }
}
