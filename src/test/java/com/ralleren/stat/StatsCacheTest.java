package com.ralleren.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ai.vshare.stubserver.StatsServer;
import com.ralleren.stat2.StatUtils;
import com.talrabex.monitor.DiagnosticLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StatsCacheTest {
    private StatsServer server;
    /**
     * Error codes in arrival order, appended under the list's own lock so callback threads and the
     * polling test share one list.
     */
    private final List<Integer> errors = new ArrayList<>();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private StatManager newManager(Context context, int port, boolean diagnostics) {
        StatConfig.Config config = new StatConfig.Config();
        config.name = "sttest";
        config.requestHost = "http://127.0.0.1:" + port + "/";
        config.debugMode = diagnostics;
        // An identity codec, so the stub server receives plain lines that assertions can match by
        // substring.
        config.codec = new ByteCodec() {
            public byte[] encode(byte[] data) {
                return data;
            }

            public byte[] decode(byte[] data) {
                return data;
            }
        };
        config.errorHandler = new UploadCallback() {
            public void onError(int code, String error) {
                synchronized (errors) {
                    errors.add(code);
                }
            }
        };
        return new StatManager(context, new StatConfig(config, (byte) 0));
    }

    private static HashMap<String, String> event(String page) {
        HashMap<String, String> map = new HashMap<>();
        map.put("ltype", "view");
        map.put("page", page);
        return map;
    }

    private static File[] waFiles(Context context) {
        // The listFiles call yields null when the directory is absent; that case becomes an empty
        // array, so counts read 0 instead of throwing.
        File[] files = new File(context.getApplicationInfo().dataDir, "sttest").listFiles((d, n) -> n.endsWith(".wa"));
        return files == null ? new File[0] : files;
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 150 times at 100 ms, about 15 seconds, then returns without failing; the
        // assertion that follows reports a timeout.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void serverDownKeepsEventsInFilesUntilNextUpload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Binding to port 0 picks a free port, and closing it leaves nothing listening there, so
        // the first upload must fail and report an error.
        java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = probe.getLocalPort();
        probe.close();
        StatManager manager = newManager(context, port, false);
        manager.addLog(event("set"));
        manager.upload();
        waitFor(() -> errors.size() > 0);
        // The failed upload leaves the event on disk as one .wa file.
        assertEquals(1, waFiles(context).length);

        // the interval gate: a second try at once is refused and the file stays
        manager.upload();
        waitFor(() -> errors.size() > 1);
        // The second callback carries -2 for the refused attempt.
        assertEquals(Integer.valueOf(-2), errors.get(1));
        assertEquals(1, waFiles(context).length);

        server = new StatsServer(port, "<checksum-salt>").start();
        // The third upload is only tried after clearing this preference store; the test relies on
        // the clear lifting the refusal seen above.
        context.getSharedPreferences("2285DB089745E9F5", 0).edit().clear().commit();
        manager.upload();
        waitFor(() -> !server.getLines().isEmpty());
        assertEquals(1, server.getLines().size());
        String line = server.getLines().get(0);
        // Fields in a sent line are separated by backticks, so these checks match whole fields.
        assertTrue(line, line.contains("page=set`") && line.contains("`ev_vl=1`"));
        waitFor(() -> waFiles(context).length == 0);
        assertEquals(0, waFiles(context).length);
    }

    @Test
    public void monitorRecordsRideAlongOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = new StatsServer(0, "<checksum-salt>").start();
        // Passing true sets debugMode, which is expected to add monitor records to the upload.
        StatManager manager = newManager(context, server.getPort(), true);
        manager.addLog(event("me"));
        manager.upload();
        // At least two lines are awaited: the event plus an init record.
        waitFor(() -> server.getLines().size() >= 2);
        List<String> first = server.getLines();
        assertTrue(first.toString(), first.stream().anyMatch(l -> l.contains("ev_ac=init")));
        waitFor(() -> waFiles(context).length == 0);
        context.getSharedPreferences("2285DB089745E9F5", 0).edit().clear().commit();
        manager.addLog(event("set"));
        manager.upload();
        waitFor(() -> server.getLines().stream().anyMatch(l -> l.contains("page=set")));
        // Only lines received after the first batch are examined.
        List<String> second = server.getLines().subList(first.size(), server.getLines().size());
        assertTrue(second.toString(), second.stream().anyMatch(l -> l.contains("page=set")));
        assertFalse(second.toString(), second.stream().anyMatch(l -> l.contains("ev_ac=init")));
    }

    /** Record times use the 24-hour clock: an evening hour is not written as the morning one. */
    @Test
    public void recordTimesUseTheTwentyFourHourClock() {
        TimeZone saved = TimeZone.getDefault();
        // Example: UTC hour 3 gives floorMod(27, 24) - 12 = -9 hours, so the local hour is 18; the
        // offset always falls in -12..11 hours.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // an offset that makes the local hour 18
        TimeZone.setDefault(new SimpleTimeZone((Math.floorMod(18 - utcHour + 12, 24) - 12) * 3600000, "evening"));
        try {
            String hour = String.format(Locale.ROOT, "%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            // Characters 11 and 12 of each formatter's string hold the hour.
            assertEquals(hour, StatUtils.currentTime().substring(11, 13));
            assertEquals(hour, DiagnosticLogger.now().substring(11, 13));
        } finally {
            // Restores the default zone so later tests see the original time zone.
            TimeZone.setDefault(saved);
        }
    }
}
