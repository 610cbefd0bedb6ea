package com.dorrorex.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ai.vshare.R;
import com.ai.vshare.home.me.NameActivity;
import com.dorrorex.SwofManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Job 9: a name saved on the Me tab's name screen reaches the connected phone, which stores it in
 * its contact record. The other phone runs in a second JVM (TransportPeerSide).
 */
@RunWith(RobolectricTestRunner.class)
public class MeNameToPeerTest {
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
        TransportPhones.stop();
    }

    @Test
    public void newNameReachesThePeersContactRecord() throws Exception {
        TransportPhones.start(true, "127.0.0.1", tmp.newFolder("owner"));
        startPeer(tmp.newFolder("joiner").getAbsolutePath());
        assertTrue(ask("connect " + ReceiveService.listenPort).startsWith("CONNECTED "));
        assertTrue(TransportPhones.waitFor(() -> SwofManager.getInstance().remoteDevice != null, 20000));
        String myId = SwofManager.getInstance().getUserInfo().userId;

        NameActivity screen = Robolectric.buildActivity(NameActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.eb)).setText("Kestrel");
        screen.findViewById(R.id.aj).performClick();

        String contact = "";
        for (int i = 0; i < 20 && !contact.equals("CONTACT Kestrel"); i++) {
            contact = ask("contact " + myId);
        }
        assertEquals("CONTACT Kestrel", contact);
    }

    private void startPeer(String root) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("robolectric.") || key.equals("basedir") || key.equals("java.library.path")) {
                cmd.add("-D" + key + "=" + System.getProperty(key));
            }
        }
        cmd.add("-Dpeer.root=" + root);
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
