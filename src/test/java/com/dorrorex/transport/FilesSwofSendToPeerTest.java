package com.dorrorex.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ai.vshare.home.sharecenter.local.SwofActivity;
import com.dorrorex.SwofManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Job 18: the share center's action_send_file with a peer connected sends the two files to it.
 * This JVM is the hotspot owner; the peer (TransportPeerSide) runs in a second JVM on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesSwofSendToPeerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Process peer;
    private OutputStream peerIn;
    private final BlockingQueue<String> peerOut = new LinkedBlockingQueue<>();

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.destroy();
            peer.waitFor(10, TimeUnit.SECONDS);
        }
        LinkedTaskManager.getInstance().clearPendingFiles();
        TransportPhones.stop();
    }

    @Test
    public void sendFileIntentReachesConnectedPeer() throws Exception {
        File rootA = tmp.newFolder("owner");
        File rootB = tmp.newFolder("peer");
        TransportPhones.start(true, "127.0.0.1", rootA);
        startPeer(rootB);
        assertTrue(ask("connect " + ReceiveService.listenPort).startsWith("CONNECTED "));
        assertTrue(TransportPhones.waitFor(() -> SwofManager.getInstance().remoteDevice != null, 20000));
        assertTrue(SwofManager.getInstance().isConnected);

        File photo = randomFile(new File(rootA, "src/photo.jpg"), 300_000);
        File notes = randomFile(new File(rootA, "src/notes.txt"), 200_000);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo.getAbsolutePath());
        paths.add(notes.getAbsolutePath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwofActivity.class);
        intent.setAction("action_send_file");
        intent.putStringArrayListExtra("file_path_list", paths);
        Robolectric.buildActivity(SwofActivity.class, intent).setup();

        File gotPhoto = new File(rootB, "Photos/photo.jpg");
        File gotNotes = new File(rootB, "Files/notes.txt");
        assertTrue(TransportPhones.waitFor(() -> gotPhoto.length() == photo.length()
                && gotNotes.length() == notes.length(), 30000));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(gotPhoto.toPath()));
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(gotNotes.toPath()));
    }

    private static File randomFile(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b);
        }
        return f;
    }

    private void startPeer(File root) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("robolectric.") || key.equals("basedir") || key.equals("java.library.path")) {
                cmd.add("-D" + key + "=" + System.getProperty(key));
            }
        }
        cmd.add("-Dpeer.root=" + root.getAbsolutePath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("org.junit.runner.JUnitCore");
        cmd.add(TransportPeerSide.class.getName());
        peer = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        peerIn = peer.getOutputStream();
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(peer.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) {
                    int at = line.indexOf("PEER ");
                    if (at >= 0) {
                        peerOut.add(line.substring(at + 5));
                    }
                }
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
        next(120000);
    }

    private String ask(String command) throws Exception {
        peerIn.write((command + "\n").getBytes());
        peerIn.flush();
        return next(60000);
    }

    private String next(long ms) throws Exception {
        String[] got = new String[1];
        TransportPhones.waitFor(() -> (got[0] = peerOut.poll()) != null, ms);
        if (got[0] == null) {
            throw new AssertionError("no answer from the peer");
        }
        return got[0];
    }
}
