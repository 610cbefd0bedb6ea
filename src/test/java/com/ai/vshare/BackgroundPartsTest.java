/*
 * Each test starts from a HomeActivity built in setUp, then checks what the screen starts and
 * registers. setUp points the stats and feedback URLs at the local machine and resets static state
 * that tests in one JVM share: the transport, the transfer flag and ReceiveService.listenPort.
 * tearDown destroys the home screen and any built service, releases the transport and resets the
 * port. The first test drives ReceiveService by hand and talks to it over a socket; the others
 * inspect registered receivers.
 */
package com.ai.vshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import com.ai.vshare.home.HomeActivity;
import com.ai.vshare.util.FeedbackClient;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.ShareConfig;
import com.dorrorex.SwofManager;
import com.dorrorex.receiver.SystemDialogReceiver;
import com.dorrorex.stats.StatsReporter;
import com.dorrorex.transport.ReceiveService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Job 23: the background parts the home screen starts and registers. (ApStateReceiver's work is
 * proven by CoreHotspotShareFragmentTest, ApkDownloader's by TransportApkDownloaderTest,
 * UnreadMessageNotificationService's by MeUnreadNotificationTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPartsTest {
    private Application app;
    private ActivityController<HomeActivity> home;
    private ServiceController<ReceiveService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShareConfig.hostIp = "127.0.0.1";
        StatsReporter.statsUrl = "http://127.0.0.1:9/";
        FeedbackClient.userRecordsUrl = "http://127.0.0.1:9/get_user_records";
        // Stored before the activity is built, so HomeActivity reads it already set.
        PrefsHelper.putString("firstIn", "hasIntalled");
        // Granted before setup so code that checks storage access at start sees it allowed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These statics survive from earlier tests; -1 on listenPort means not listening, which
        // the first test polls for.
        SwofManager.getInstance().transport = null;
        SwofManager.getInstance().transferStarted = false;
        ReceiveService.listenPort = -1;
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Robolectric's setup takes the activity through create, start and resume.
        home = Robolectric.buildActivity(HomeActivity.class, launcher).setup();
    }

    @After
    public void tearDown() {
        // In the receiver test this destroys the second home screen, since the first one's
        // reference was replaced.
        home.pause().stop().destroy();
        // Only the first test builds a service; each test gets a fresh instance, so elsewhere this
        // is null.
        if (service != null) {
            service.destroy();
        }
        // A transport created during a test is released and cleared so the next test starts
        // without it.
        if (SwofManager.getInstance().transport != null) {
            SwofManager.getInstance().transport.release();
            SwofManager.getInstance().transport = null;
        }
        ReceiveService.listenPort = -1;
    }

    private boolean registeredFor(String action, String receiverClass) {
        // Matching by class name lets the test check receivers whose classes it doesn't import.
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(new Intent(action))) {
            if (r.getClass().getName().equals(receiverClass)) {
                return true;
            }
        }
        return false;
    }

    /** The home screen starts ReceiveService, which then listens and answers the transfer protocol. */
    @Test
    public void homeStartsReceiveServiceWhichServes() throws Exception {
        Intent started;
        // Robolectric keeps a queue of started-service intents; other services are skipped until
        // ReceiveService or the end (null).
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !ReceiveService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull("ReceiveService started", started);

        // The shadow only records the start request, so the service is built and started by hand,
        // with flags 0 and start id 1.
        service = Robolectric.buildService(ReceiveService.class, started).create().startCommand(0, 1);
        // The listener thread sets listenPort; polled every 10 ms for up to 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (ReceiveService.listenPort == -1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(ReceiveService.listenPort != -1);

        // a disconnect request (4-byte length + JSON, action 105) gets its success answer
        try (Socket socket = new Socket("127.0.0.1", ReceiveService.listenPort)) {
            // A read timeout makes a missing answer fail the test after 10 s instead of hanging.
            socket.setSoTimeout(10000);
            byte[] body = "{\"action\":105}".getBytes();
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // writeInt sends the length as four big-endian bytes before the JSON body.
            out.writeInt(body.length);
            out.write(body);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The answer uses the same framing: a four-byte length, then that many bytes of JSON.
            byte[] answer = new byte[in.readInt()];
            in.readFully(answer);
            assertEquals(1000001, new JSONObject(new String(answer)).getInt("responsecode"));
        }
    }

    /** The home screen's hotspot manager registers ApStateReceiver for the hotspot state broadcasts. */
    @Test
    public void homeRegistersApStateReceiver() {
        // One receiver class serves both the hotspot and the Wi-Fi state broadcasts.
        assertTrue(registeredFor("android.net.wifi.WIFI_AP_STATE_CHANGED", "com.dorrorex.wifi.ApStateReceiver"));
        assertTrue(registeredFor("android.net.wifi.WIFI_STATE_CHANGED", "com.dorrorex.wifi.ApStateReceiver"));
    }

    /** SystemDialogReceiver hears CLOSE_SYSTEM_DIALOGS while the home screen lives, and is let go with it. */
    @Test
    public void homeRegistersSystemDialogReceiverUntilDestroyed() {
        String close = Intent.ACTION_CLOSE_SYSTEM_DIALOGS;
        assertTrue(registeredFor(close, SystemDialogReceiver.class.getName()));
        // Both reasons must be delivered without error; idling the main looper runs the receivers.
        app.sendBroadcast(new Intent(close).putExtra("reason", "homekey"));
        app.sendBroadcast(new Intent(close).putExtra("reason", "recentapps"));
        shadowOf(Looper.getMainLooper()).idle();

        // Destroying the screen must unregister the receiver.
        home.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(registeredFor(close, SystemDialogReceiver.class.getName()));
        // a new home screen registers it again (register/unregister keep one instance)
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(registeredFor(close, SystemDialogReceiver.class.getName()));
    }
}
