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

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.Callable;

/**
 * One phone of the two-phone transfer tests, set up the way the app sets itself up: the
 * peer-address setting points at this machine, the phone has a Wi-Fi address on the loopback
 * net, received files go under its own root, HomeActivity/ShareHomeFragment's listeners are
 * registered and ReceiveService listens.
 */
final class TransportPhones {
    static ReceiveService service;

    static void start(boolean hotspotOwner, String wifiIp, File root) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.context = app;
        ShareConfig.hostIp = "127.0.0.1";
        StatsReporter.statsUrl = "http://127.0.0.1:1/";
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(wifiIp));
        shadowOf((WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(info);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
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
        service = Robolectric.buildService(ReceiveService.class, new Intent()).create().get();
        final ReceiveService s = service;
        Thread listener = new Thread(() -> s.onHandleIntent(new Intent()), "ReceiveService");
        listener.setDaemon(true);
        listener.start();
        waitFor(() -> ReceiveService.listenPort != -1, 20000);
    }

    static void stop() {
        if (service != null) {
            service.onDestroy();
            service = null;
        }
        ReceiveService.listenPort = -1;
        SwofManager.getInstance().transferStarted = false;
        SwofManager.getInstance().remoteDevice = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds; false on timeout. */
    static boolean waitFor(Callable<Boolean> cond, long ms) throws Exception {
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
}
