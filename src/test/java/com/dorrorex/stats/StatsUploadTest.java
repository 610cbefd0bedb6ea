/*
 * Robolectric tests for stats upload against a local StatsServer. startServer starts the server on
 * a free port, points StatsReporter at it and clears the reporter's private client field.
 * flushUntil schedules a flush and polls the lines the server has received. The first test opens
 * screens and checks that their view events arrive, with repeats counted in one line. The second
 * test drives HttpUploader directly with an encryptor callback, to show which bytes reach the
 * server.
 */
package com.dorrorex.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.vshare.home.me.PrivacyActivity;
import com.ai.vshare.home.me.SettingActivity;
import com.ai.vshare.stubserver.StatsServer;
import com.dorrorex.util.AppContextHolder;
import com.ralleren.stat2.HttpUploader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StatsUploadTest {
    private StatsServer server;

    /** Points the stats client at a stats server on this machine, as a fresh start would. */
    public static StatsServer startServer() throws Exception {
        // Port 0 lets the server pick a free port, which getPort then reports for the stats URL.
        StatsServer server = new StatsServer(0, "<checksum-salt>").start();
        StatsReporter.statsUrl = "http://127.0.0.1:" + server.getPort() + "/";
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        // Sets the reporter's private client field to null by reflection, so no client from before
        // this point is kept.
        Field client = StatsReporter.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(StatsReporter.getInstance(), null);
        return server;
    }

    /** Flushes and waits until a received line matches. */
    public static List<String> flushUntil(StatsServer server, Predicate<List<String>> done) throws InterruptedException {
        // Polls up to 100 times, each time idling the main looper for 100 ms of its clock and
        // sleeping 100 ms. It returns the lines whether or not the predicate ever held.
        StatsReporter.getInstance().scheduleFlush();
        for (int i = 0; i < 100 && !done.test(server.getLines()); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        return server.getLines();
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * True only when one single line contains every part; parts that are spread over two different
     * lines don't count.
     */
    private static boolean has(List<String> lines, String... parts) {
        for (String line : lines) {
            boolean all = true;
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void openingTwoScreensUploadsTheirViewEvents() throws Exception {
        // SettingActivity opens once and PrivacyActivity twice, so the expected view counts are 1
        // for "set" and 2 for "pri".
        Robolectric.buildActivity(SettingActivity.class).setup();
        Robolectric.buildActivity(PrivacyActivity.class).setup();
        Robolectric.buildActivity(PrivacyActivity.class).setup();
        // Waits until lines for both pages have arrived, because a flush may deliver them at
        // different times.
        List<String> lines = flushUntil(server, l -> has(l, "page=set`") && has(l, "page=pri`"));
        assertTrue(lines.toString(), has(lines, "lt=ev`cfg=", "ltype=view`", "page=set`", "ev_vl=1`"));
        // the two identical "pri" view events are counted in one line
        assertTrue(lines.toString(), has(lines, "lt=ev`cfg=", "ltype=view`", "page=pri`", "ev_vl=2`"));
    }

    /** The upload encryptor gets the gzipped batch, and what it returns is what the server receives. */
    @Test
    public void uploadEncryptorGetsTheCompressedBatch() throws Exception {
        // Collects each byte array that the upload passes to the encryptor.
        List<byte[]> got = new ArrayList<>();
        HttpUploader uploader = new HttpUploader("cfg1", "ev", "http://127.0.0.1:" + server.getPort() + "/", "app1", "uuid1",
                new HashMap<>(), null, origin -> {
                    got.add(origin);
                    // posts a batch of its own, so the server shows which bytes went out
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                        gzip.write("lt=ev`cfg=cfg1`ev_ac=encrypted`\n".getBytes());
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    return out.toByteArray();
                }, "enc1", null);
        // One plain event line is uploaded; the encryptor is called once, with its compressed
        // batch.
        uploader.upload(Collections.singletonList("ev_ac=plain`"), null);
        assertEquals(1, got.size());
        // The encryptor's input decompresses with GZIP, which shows that the batch was compressed
        // before it was handed over.
        String batch = new String(new GZIPInputStream(new ByteArrayInputStream(got.get(0))).readAllBytes());
        assertTrue(batch, batch.contains("lt=ev`cfg=cfg1`") && batch.contains("ev_ac=plain`"));
        assertTrue(server.getLines().toString(), has(server.getLines(), "lt=ev`cfg=cfg1`", "ev_ac=encrypted`"));
        // The plain line never reaches the server, so only the encryptor's return value was
        // posted.
        assertFalse(server.getLines().toString(), has(server.getLines(), "ev_ac=plain`"));
    }
}
