/*
 * Tests the sending side: HotspotShareFragment sets up a hotspot named by UserInfo.buildUserToken,
 * shows a QR code once the hotspot reports it is up, and shows retry when it goes down or fails,
 * recording a stat action each time. setUp builds the share config, fixes
 * ReceiveService.listenPort at 7878 after saving it, and installs a fresh HotspotManager. tearDown
 * releases the manager, clears transferStarted and restores the port. Hotspot state changes are
 * faked by broadcasting WIFI_AP_STATE_CHANGED with a wifi_state extra, and decode reads the QR
 * bitmap back with ZXing so its payload can be checked.
 */
package com.ai.vshare.home.share.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ai.vshare.home.share.views.CoreHotspotConnectFragmentTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.ai.vshare.R;
import com.ai.vshare.data.model.FileEntry;
import com.ai.vshare.qr.encode.QrPayloadCodec;
import com.config.ShareConfigBuilder;
import com.dorrorex.SwofManager;
import com.dorrorex.model.UserInfo;
import com.dorrorex.stats.StatsReporter;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.transport.ReceiveService;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.wifi.HotspotManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreHotspotShareFragmentTest {
    private Application app;
    private WifiManager wifiManager;
    private int listenPort;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.context = app;
        StatsReporter.statsUrl = "http://127.0.0.1:9/";
        new ShareConfigBuilder().build(app);
        // ReceiveService has bound its port (the token carries it)
        listenPort = ReceiveService.listenPort;
        // Fixing the port keeps the token built by the fragment equal to the one this test builds.
        ReceiveService.listenPort = 7878;
        // as HomeActivity does on start; no scan or transfer left by an earlier test
        SwofManager.getInstance().transport = new HotspotManager(app);
        // stopAll and clearing activeTasks remove any scan or transfer left in the singletons by
        // earlier tests.
        SwofManager.getInstance().stopAll();
        LinkedTaskManager.getInstance().activeTasks.clear();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void tearDown() {
        SwofManager.getInstance().transport.release();
        SwofManager.getInstance().transport = null;
        SwofManager.getInstance().transferStarted = false;
        ReceiveService.listenPort = listenPort;
    }

    /**
     * Copies the ARGB pixels row by row with stride w into a luminance source, binarizes it and
     * decodes it; ZXing throws NotFoundException when no code is found, and that failure
     * propagates to the test.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test
    public void hotspotUpShowsAQrCodeNamingIt() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        HotspotShareFragment fragment = HotspotShareFragment.newInstance(false, "home");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // the hotspot is configured under the user token (on this system the user turns it on)
        final String token = UserInfo.buildUserToken();
        // Only the hotspot's configuration is checked here; the test turns the hotspot on itself
        // with the broadcast below.
        waitFor(() -> {
            WifiConfiguration config = wifiManager.getWifiApConfiguration();
            return config != null && token.equals(config.SSID);
        });
        assertEquals(token, wifiManager.getWifiApConfiguration().SSID);

        // The fragment reacts to state 13 by showing the QR code and recording "c_ok".
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        final ImageView qr = (ImageView) fragment.getView().findViewById(R.id.ge);
        waitFor(() -> qr.getVisibility() == View.VISIBLE && qr.getDrawable() != null);

        assertEquals(View.VISIBLE, qr.getVisibility());
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The QR payload carries the token as its path and the user's name as its name.
        FileEntry payload = QrPayloadCodec.decode(decode(bitmap));
        assertNotNull(payload);
        assertEquals(token, payload.path);
        assertEquals(SwofManager.getInstance().getUserInfo().name, payload.name);
        assertEquals("c_ok", fragment.getStatAction());

        // the hotspot is turned off again
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 11));
        final View retry = fragment.getView().findViewById(R.id.fz);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals("c_close", fragment.getStatAction());
    }

    @Test
    public void withoutWriteSettingsTheGrantScreenComesFirst() throws Exception {
        // Marking WRITE_SETTINGS as errored for this app's uid makes the fragment find the
        // permission missing.
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        HotspotShareFragment fragment = HotspotShareFragment.newInstance(false, "home");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // The request to grant the permission goes out through startActivityForResult, which the
        // shadow records instead of launching.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(asked);
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        // The pause and idle give any hotspot setup time to happen, so the following assertion can
        // actually catch it.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Passes if there is no hotspot configuration at all, or if its SSID is not the token.
        assertTrue("no hotspot before the grant", wifiManager.getWifiApConfiguration() == null
                || !UserInfo.buildUserToken().equals(wifiManager.getWifiApConfiguration().SSID));

        // The permission is allowed before the result is delivered, so the fragment's check after
        // the result succeeds and it goes on to configure the hotspot.
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, null);
        final String token = UserInfo.buildUserToken();
        waitFor(() -> wifiManager.getWifiApConfiguration() != null && token.equals(wifiManager.getWifiApConfiguration().SSID));
        assertEquals(token, wifiManager.getWifiApConfiguration().SSID);
    }

    @Test
    public void hotspotFailureShowsRetry() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        HotspotShareFragment fragment = HotspotShareFragment.newInstance(false, "home");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final String token = UserInfo.buildUserToken();
        waitFor(() -> wifiManager.getWifiApConfiguration() != null && token.equals(wifiManager.getWifiApConfiguration().SSID));

        // State 14 shows retry, records "c_fail", and leaves view cn GONE.
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 14));
        final View retry = fragment.getView().findViewById(R.id.fz);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals("c_fail", fragment.getStatAction());
        assertTrue(fragment.getView().findViewById(R.id.cn).getVisibility() == View.GONE);
    }
}
