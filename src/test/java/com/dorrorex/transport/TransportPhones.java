package com.dorrorex.transport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.config.ShareConfigBuilder;
import com.dorrorex.ShareConfig;
import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.SwofManager;
import com.dorrorex.database.RecordDatabaseHelper;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.stats.StatsReporter;
import com.dorrorex.util.AppContextHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One phone of the two-phone transfer tests, set up the way the app sets itself up: the
 * peer-address setting points at this machine, the phone has a Wi-Fi address on the loopback
 * net, received files go under its own root, HomeActivity/ShareHomeFragment's listeners are
 * registered and ReceiveService listens. The other phone (TransportPeerSide) runs in its own JVM,
 * started by startPeer and driven by ask.
 */
final class TransportPhones {
    static ReceiveService service;
    private static Process peer;
    private static OutputStream peerIn;
    private static final BlockingQueue<String> peerOut = new LinkedBlockingQueue<>();

    /**
     * hotspotOwner becomes SwofManager's role flag; wifiIp is the address WifiManager reports for
     * this phone.
     */
    static void start(boolean hotspotOwner, String wifiIp, File root) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.context = app;
        // Both phones reach the owner through this setting, and the owner is on loopback.
        ShareConfig.hostIp = "127.0.0.1";
        // Stats uploads go to loopback instead of leaving the machine.
        StatsReporter.statsUrl = "http://127.0.0.1:1/";
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(wifiIp));
        shadowOf((WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(info);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage reports 1 << 20 = 1,048,576 blocks in total, free and available, so
        // space checks find room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // A new database helper for each start.
        RecordDbManager.getInstance().dbHelper = new RecordDatabaseHelper();
        // a phone that has transferred nothing yet (earlier tests in this JVM may have)
        LinkedTaskManager.getInstance().sendTasks.clear();
        LinkedTaskManager.getInstance().receiveTasks.clear();
        LinkedTaskManager.getInstance().clearPendingFiles();
        ConnectionHandler.getInstance().clientMap.clear();
        // the share SDK's config, as HomeActivity builds it; received files go under root
        ShareConfigBuilder builder = new ShareConfigBuilder();
        builder.appName = app.getString(com.ai.vshare.R.string.ai);
        builder.build(app).rootPath = root.getAbsolutePath();
        // what HomeActivity and ShareHomeFragment register
        ShareEventDispatcher.getInstance().clearProgressListeners();
        ShareEventDispatcher.getInstance().addProgressListener(LinkedTaskManager.getInstance());
        ShareEventDispatcher.getInstance().addTransferListener(SwofManager.getInstance());
        // the hotspot owner's role flag, as SwofManager.connect sets it when the hotspot opens
        SwofManager.getInstance().transferStarted = hotspotOwner;
        // Robolectric creates the service, but onHandleIntent blocks while it listens, so it runs
        // on its own daemon thread.
        service = Robolectric.buildService(ReceiveService.class, new Intent()).create().get();
        final ReceiveService s = service;
        Thread listener = new Thread(() -> s.onHandleIntent(new Intent()), "ReceiveService");
        listener.setDaemon(true);
        listener.start();
        // Blocks for at most 20 s until the listener replaces -1 with its bound port.
        waitFor(() -> ReceiveService.listenPort != -1, 20000);
    }

    /** Stops the other phone's JVM, if one was started, then this phone. */
    static void stop() throws InterruptedException {
        if (peer != null) {
            peer.destroy();
            peer.waitFor(10, TimeUnit.SECONDS);
            peer = null;
        }
        if (service != null) {
            service.onDestroy();
            service = null;
        }
        // -1 is the "not listening" value that start waits on. Without this reset, the next start
        // would return before its listener had bound.
        ReceiveService.listenPort = -1;
        SwofManager.getInstance().transferStarted = false;
        SwofManager.getInstance().remoteDevice = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds; false on timeout. */
    static boolean waitFor(Callable<Boolean> cond, long ms) throws Exception {
        // Polls every 5 ms and runs the main looper each time, so posted callbacks can make cond
        // true. After the deadline one last check still counts.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.call()) {
                return true;
            }
            Thread.sleep(5);
        }
        idle();
        return cond.call();
    }

    /**
     * Starts the other phone (TransportPeerSide) in its own JVM, with this JVM's class path and
     * Robolectric settings and its files under root; returns its "READY port userId" line.
     */
    static String startPeer(File root) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        // The child gets the same Robolectric settings, base directory and native path, so it
        // loads the same SDK and resources.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("robolectric.") || key.equals("basedir") || key.equals("java.library.path")) {
                cmd.add("-D" + key + "=" + System.getProperty(key));
            }
        }
        cmd.add("-Dpeer.root=" + root.getAbsolutePath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        // JUnitCore runs TransportPeerSide as a test, which gives it a Robolectric environment.
        cmd.add("org.junit.runner.JUnitCore");
        cmd.add(TransportPeerSide.class.getName());
        // Answers left from an earlier peer must not be taken as this one's.
        peerOut.clear();
        // The peer's stderr goes straight to this process's stderr.
        final Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        peer = p;
        peerIn = p.getOutputStream();
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) {
                    // indexOf rather than startsWith, because other output can come before "PEER "
                    // on the same line. Everything else is echoed with a "[peer]" prefix.
                    int at = line.indexOf("PEER ");
                    if (at >= 0) {
                        peerOut.add(line.substring(at + 5));
                    } else {
                        System.out.println("[peer] " + line);
                    }
                }
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
        // The first answer is the READY line; 120 s covers starting a JVM and Robolectric.
        return next(120000);
    }

    /** Sends the other phone a command (see TransportPeerSide) and returns its first answer. */
    static String ask(String command) throws Exception {
        // Commands are newline-terminated, one per line, as the peer reads them.
        peerIn.write((command + "\n").getBytes());
        peerIn.flush();
        return next(60000);
    }

    /** The other phone's next answer, running this phone's main looper meanwhile. */
    static String next(long ms) throws Exception {
        // An array, so the lambda can keep the answer it polled off the queue.
        String[] got = new String[1];
        waitFor(() -> (got[0] = peerOut.poll()) != null, ms);
        if (got[0] == null) {
            throw new AssertionError("no answer from the peer");
        }
        return got[0];
    }

    /** Writes size random bytes (seeded by size) to f. */
    static File randomFile(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        byte[] b = new byte[size];
        // Seeded by size: files of equal size get equal bytes, and different sizes give different
        // content.
        new Random(size).nextBytes(b);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b);
        }
        return f;
    }
}
