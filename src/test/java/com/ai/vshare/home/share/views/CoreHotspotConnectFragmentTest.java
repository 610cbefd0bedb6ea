/*
 * Tests the receiving side of a hotspot link: HotspotConnectFragment scans for sender hotspots,
 * lists them, and joins one. setUp binds a loopback ServerSocket as the hotspot owner, points
 * ShareConfig.hostIp at loopback, and installs a fresh HotspotManager as SwofManager's transport;
 * tearDown stops scans, releases it and resets the host address. The test feeds shadow scan
 * results, waits for the device rows, taps one, waits for the added WifiConfiguration, fakes the
 * connected broadcast, and then reads the first length-prefixed JSON message the phone writes to
 * the owner socket. waitFor is also imported by the share fragment test.
 */
package com.ai.vshare.home.share.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ai.vshare.R;
import com.config.ShareConfigBuilder;
import com.dorrorex.ShareConfig;
import com.dorrorex.SwofManager;
import com.dorrorex.stats.StatsReporter;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.StringCodec;
import com.dorrorex.wifi.HotspotManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CoreHotspotConnectFragmentTest {
    private Application app;
    private WifiManager wifiManager;
    private ServerSocket owner;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.context = app;
        // Stats requests are aimed at a loopback address.
        StatsReporter.statsUrl = "http://127.0.0.1:9/";
        new ShareConfigBuilder().build(app);
        // the hotspot owner is this machine
        ShareConfig.hostIp = "127.0.0.1";
        // Port 0 picks a free port, with a backlog of 5, bound to loopback only; this port is
        // later written into the sender SSIDs.
        owner = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        SwofManager.getInstance().transport = new HotspotManager(app);
        // no scan left running by an earlier test
        SwofManager.getInstance().stopAll();
        SwofManager.getInstance().isConnected = false;
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        SwofManager.getInstance().stopAll();
        SwofManager.getInstance().transport.release();
        SwofManager.getInstance().transport = null;
        // Puts back a fixed host address rather than one saved in setUp.
        ShareConfig.hostIp = "192.168.43.1";
        owner.close();
    }

    /** A sender's hotspot as UserInfo.buildUserToken names it: port offset, utdid, host code, avatar. */
    static ScanResult sender(String name, int port, String utdid, String bssid) {
        ScanResult result = new ScanResult();
        // The port is stored as an offset from 7878 and joined with backticks to the utdid, "v"
        // and "0" before encoding. For example, port 40000 gives "32122`utdidalice`v`0". "[ESS]"
        // marks the network as having no password.
        result.SSID = "swof-" + name + "-" + StringCodec.xorString((port - 7878) + "`" + utdid + "`v`0");
        result.BSSID = bssid;
        result.capabilities = "[ESS]";
        result.level = -40;
        result.frequency = 2437;
        return result;
    }

    /** Runs the main looper until done holds, for up to 15 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Sets a 15 s deadline, and idles the looper once more after the loop so posted work still
        // runs when the condition already held at the first check.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoSendersAreShownAndJoiningOneSendsTheConnectRequest() throws Exception {
        int port = owner.getLocalPort();
        ScanResult alice = sender("Alice", port, "utdidalice", "02:00:00:00:00:01");
        // A password-protected network whose SSID lacks the "swof-" form; since only two rows are
        // expected, it must be left out of the list.
        ScanResult other = new ScanResult();
        other.SSID = "HomeNet";
        other.BSSID = "02:00:00:00:00:09";
        other.capabilities = "[WPA2-PSK-CCMP][ESS]";
        List<ScanResult> results = Arrays.asList(alice, sender("Bob", port, "utdidbob", "02:00:00:00:00:02"), other);
        shadowOf(wifiManager).setScanResults(results);

        // The accept is started before the fragment exists so the owner is already waiting when
        // the phone connects.
        CompletableFuture<JSONObject> request = firstRequest(owner);

        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        HotspotConnectFragment fragment = HotspotConnectFragment.newInstance(false, "home");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        final ViewGroup devices = (ViewGroup) fragment.getView().findViewById(R.id.fg);
        waitFor(() -> devices.getChildCount() == 2);
        assertEquals(2, devices.getChildCount());
        // The order of the rows is not fixed, so Alice's index is found by name before both names
        // are checked.
        int aliceIndex = "Alice".equals(name(devices, 0)) ? 0 : 1;
        assertEquals("Alice", name(devices, aliceIndex));
        assertEquals("Bob", name(devices, 1 - aliceIndex));

        devices.getChildAt(aliceIndex).performClick();
        // the phone adds Alice's network and tries to join it
        final String quoted = "\"" + alice.SSID + "\"";
        waitFor(() -> network(wifiManager, quoted) != null);
        WifiConfiguration added = network(wifiManager, quoted);
        assertNotNull(added);

        // The joined network matches the SSID, BSSID and network id of the configuration the phone
        // just added.
        WifiInfo joined = new WifiInfo.Builder()
                .setSsid(alice.SSID.getBytes(StandardCharsets.UTF_8))
                .setBssid(alice.BSSID).setNetworkId(added.networkId).build();
        connectTo(wifiManager, joined);

        // Blocks up to 15 s for the owner socket's first message, whose "action" field must be
        // 101.
        JSONObject hello = request.get(15, TimeUnit.SECONDS);
        assertEquals(101, hello.getInt("action"));
    }

    private static String name(ViewGroup devices, int index) {
        return ((TextView) devices.getChildAt(index).findViewById(R.id.e3)).getText().toString();
    }

    /** The first message the phone sends the hotspot owner listening on owner (length-prefixed JSON). */
    public static CompletableFuture<JSONObject> firstRequest(ServerSocket owner) {
        // readInt takes a 4-byte big-endian length and readFully then takes exactly that many
        // bytes, decoded as UTF-8 JSON. For example, the body "{}" arrives as 00 00 00 02 followed
        // by its two bytes. Any failure, including a socket closed early, is rethrown unchecked,
        // so get throws instead of hanging.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = owner.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** The network the phone has added for a hotspot, or null. */
    public static WifiConfiguration network(WifiManager wifiManager, String quotedSsid) {
        // getConfiguredNetworks may return null, which is handled like an empty list; the first
        // exact match on the quoted SSID wins.
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration config : networks) {
                if (quotedSsid.equals(config.SSID)) {
                    return config;
                }
            }
        }
        return null;
    }

    /** The phone is now on the given Wi-Fi network: the system's connected broadcast. */
    public static void connectTo(WifiManager wifiManager, WifiInfo network) {
        // The connection info is set before the broadcast, so receivers that read it see the new
        // network.
        shadowOf(wifiManager).setConnectionInfo(network);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        // Idling delivers the broadcast to receivers that run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
