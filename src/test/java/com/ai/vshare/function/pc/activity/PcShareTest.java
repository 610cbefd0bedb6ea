package com.ai.vshare.function.pc.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.stubserver.PcPageServer;
import com.dorrorex.ShareConfig;
import com.dorrorex.pc.server.PcServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Share to PC: a browser on this machine connects after the confirm, lists and downloads; a QR scan reaches the PC page. */
@RunWith(RobolectricTestRunner.class)
public class PcShareTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Requests run on this thread because each one blocks until the confirm is clicked on the main
     * thread; on the test thread the click would never come.
     */
    private final ExecutorService browser = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShareConfig.hostIp = "127.0.0.1";
        // The phone is on a Wi-Fi network whose address is this machine's loopback.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("office");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Overlay state is static, so a tip left showing by an earlier test is closed first.
        OverlayTips.dismiss();
    }

    @After
    public void tearDown() throws Exception {
        // shutdownNow interrupts a request that is still waiting.
        browser.shutdownNow();
        // The server outlives its screen; the test stops it so every test gets a fresh one.
        Field field = PcServer.class.getDeclaredField("server");
        // The server field is private, so it is reached by reflection. It is stopped as a
        // NanoHTTPD and then set to null, so the next test does not find the old instance.
        field.setAccessible(true);
        Object server = field.get(PcServer.getInstance());
        if (server != null) ((fi.iki.elonen.NanoHTTPD) server).stop();
        field.set(PcServer.getInstance(), null);
        // The listener is cleared before disconnect, which leaves the singleton with neither a
        // listener nor a connection.
        PcServer.getInstance().disconnectListener = null;
        PcServer.getInstance().disconnect();
        OverlayTips.dismiss();
    }

    /**
     * Same polling as elsewhere, but with a 15-second deadline, because requests and the server
     * start run on other threads.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen and returns the address it shows once the server runs. */
    private String startAndReadUrl(final HttpShareActivity activity) throws Exception {
        // Waits until the k0 text is both visible and non-empty, which the test takes as the
        // server running.
        final TextView urlText = (TextView) activity.findViewById(R.id.k0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return urlText.getVisibility() == View.VISIBLE && urlText.getText().length() > 0;
            }
        });
        return urlText.getText().toString();
    }

    /**
     * Sends a GET on the browser thread and writes the response code into status[0]. A one-element
     * array lets the inner class report it back. Callers read status[0] only after Future.get
     * returns. The body comes from the input stream on 200 and from the error stream otherwise.
     * getErrorStream can return null, which gives an empty body.
     */
    private Future<byte[]> get(final String url, final int[] status) {
        return browser.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                status[0] = connection.getResponseCode();
                InputStream in = status[0] == 200 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; in != null && (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toByteArray();
            }
        });
    }

    /** The PC's request waits for the confirm; once accepted, it reads the folder list and downloads a file byte for byte; the link button disconnects. */
    @Test
    public void acceptedPcListsAndDownloadsFiles() throws Exception {
        File dir = tmp.newFolder("phone");
        // 70000 varied bytes, far more than the 4096-byte buffer, so a byte-for-byte match covers
        // many reads.
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        File photo = new File(dir, "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(data);
        out.close();
        HttpShareActivity activity = Robolectric.buildActivity(HttpShareActivity.class).setup().get();
        String url = startAndReadUrl(activity);
        assertEquals("http://127.0.0.1:" + PcServer.getInstance().getPort(), url);

        int[] status = new int[1];
        // Sent before any confirm, so it blocks until the overlay is answered.
        Future<byte[]> list = get(url + "/api/files?path=" + URLEncoder.encode(dir.getAbsolutePath(), "UTF-8"), status);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return OverlayTips.isShowing;
            }
        });
        // The ae click answers the overlay, and list.get() then waits for the response to the
        // blocked request.
        activity.findViewById(R.id.ae).performClick();
        JSONArray files = new JSONArray(new String(list.get(), "UTF-8"));
        assertEquals(200, status[0]);
        assertEquals(1, files.length());
        assertEquals(photo.getAbsolutePath(), files.getJSONObject(0).getString("path"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.jl).getVisibility());

        // Uses the path the server returned rather than the local one, so the list's own data is
        // what gets downloaded.
        Future<byte[]> download = get(url + "/download?path=" + URLEncoder.encode(files.getJSONObject(0).getString("path"), "UTF-8"), status);
        assertArrayEquals(data, download.get());
        assertEquals(200, status[0]);

        // The link button disconnects the PC after its own confirm.
        activity.findViewById(R.id.jq).performClick();
        // The ae view is clicked again to answer the disconnect confirm, then the looper is idled
        // so the screen updates.
        activity.findViewById(R.id.ae).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.jl).getVisibility());
        assertTrue(!PcServer.getInstance().isConnected());
    }

    /** A refused PC gets no list. */
    @Test
    public void refusedPcGetsNoList() throws Exception {
        HttpShareActivity activity = Robolectric.buildActivity(HttpShareActivity.class).setup().get();
        String url = startAndReadUrl(activity);
        int[] status = new int[1];
        Future<byte[]> list = get(url + "/api/files?path=" + URLEncoder.encode(tmp.getRoot().getAbsolutePath(), "UTF-8"), status);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return OverlayTips.isShowing;
            }
        });
        // The ab click answers the overlay the other way: the request must end with 403 and a body
        // without any path.
        activity.findViewById(R.id.ab).performClick();
        String body = new String(list.get(), "UTF-8");
        assertEquals(403, status[0]);
        assertTrue(body, !body.contains("path"));
    }

    /** Scanning a PC's QR code asks the PC's page to connect back to the phone's address. */
    @Test
    public void scannedPcUrlReachesThePcPage() throws Exception {
        // A local PC page server, started with 0 and read back through getUrl, collects the phone
        // URLs it is asked to connect to.
        final PcPageServer pc = new PcPageServer(0).start();
        try {
            final HttpShareActivity activity = Robolectric.buildActivity(HttpShareActivity.class).setup().get();
            String url = startAndReadUrl(activity);
            activity.findViewById(R.id.kl).performClick();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Peeks without removing, so the scan intent is still there for the get that
                    // follows.
                    return shadowOf(activity).peekNextStartedActivityForResult() != null;
                }
            });
            Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("com.ai.vshare.qr.activity.CaptureActivity", scan.getComponent().getClassName());
            // The scanned text is returned in the result extra, just as a scan screen would return
            // it.
            shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", pc.getUrl()));
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !pc.getPhoneUrls().isEmpty();
                }
            });
            // The address the PC page received must be the same one the screen shows.
            assertEquals(url, pc.getPhoneUrls().get(0));
        } finally {
            pc.stop();
        }
    }
}
