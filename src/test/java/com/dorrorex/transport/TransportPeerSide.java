package com.dorrorex.transport;

import com.dorrorex.ShareConfig;
import com.dorrorex.SwofManager;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.model.CompletedTransportTask;
import com.dorrorex.util.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The second phone, run in its own JVM by TransportTwoPhonesTest (not a test itself): it joins
 * the hotspot owner and acts on the commands read from stdin, as the app's screens do, and
 * answers on stdout with lines starting "PEER".
 */
@RunWith(RobolectricTestRunner.class)
public class TransportPeerSide {
    /**
     * Written as a test only so JUnitCore sets up Robolectric in the child JVM; it returns on
     * "quit" or when stdin ends.
     */
    @Test
    public void run() throws Exception {
        TransportPhones.start(false, "127.0.0.2", new File(System.getProperty("peer.root")));
        final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        // readLine blocks, so stdin is read on its own thread while the main thread keeps running
        // the looper.
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line);
                }
            } catch (Exception e) {
            }
            // End of input or a read error becomes "quit", so the JVM stops when the parent goes
            // away.
            commands.add("quit");
        });
        // Daemon, so a read blocked on stdin never holds the JVM open.
        reader.setDaemon(true);
        reader.start();
        say("READY " + ReceiveService.listenPort + " " + SwofManager.getInstance().getUserInfo().userId);
        // The main looper is run every 5 ms between commands, so this phone's posted work keeps
        // going while it waits.
        while (true) {
            TransportPhones.idle();
            String line = commands.poll();
            if (line == null) {
                Thread.sleep(5);
                continue;
            }
            // Arguments are separated by single spaces; each file path is one token.
            String[] a = line.split(" ");
            switch (a[0]) {
                case "connect":
                    // what HotspotManager does once the joiner is on the owner's Wi-Fi
                    CommonUtils.sendConnectRequest(ShareConfig.hostIp, Integer.parseInt(a[1]), "");
                    TransportPhones.waitFor(() -> SwofManager.getInstance().remoteDevice != null, 20000);
                    say("CONNECTED " + SwofManager.getInstance().remoteDevice.utdid);
                    break;
                case "send":
                    // files picked in the share tabs, then the bottom bar's send
                    for (int i = 1; i < a.length; i++) {
                        LinkedTaskManager.getInstance().addFileByPath(a[i]);
                    }
                    LinkedTaskManager.getInstance().sendPendingFiles();
                    say("SENDING");
                    break;
                case "records": {
                    // the session screen's data for the peer
                    Thread.sleep(300);
                    ArrayList<CompletedTransportTask> list = RecordDbManager.getInstance()
                            .getTransfersByUid(SwofManager.getInstance().remoteDevice.utdid);
                    for (CompletedTransportTask t : list) {
                        say("REC " + t.fileName + " " + t.state + " " + t.direction);
                    }
                    say("END");
                    break;
                }
                case "contact": {
                    // the history tab's contact row for a peer id (its name as stored)
                    Thread.sleep(300);
                    android.database.Cursor c = RecordDbManager.getInstance().dbHelper.getReadableDatabase()
                            .rawQuery("SELECT name FROM connect WHERE id = ?", new String[]{a[1]});
                    // An empty name after "CONTACT " means no row yet; the caller asks again.
                    say("CONTACT " + (c.moveToFirst() ? c.getString(0) : ""));
                    c.close();
                    break;
                }
                case "disconnect":
                    // the exit dialog's disconnect
                    CommonUtils.sendActionToHost(ShareConfig.hostIp, Integer.parseInt(a[1]));
                    TransportPhones.waitFor(() -> SwofManager.getInstance().remoteDevice == null, 20000);
                    say("DISCONNECTED");
                    break;
                case "quit":
                    TransportPhones.stop();
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Each answer is flushed at once; the "PEER " prefix marks it apart from the test runner's own
     * output.
     */
    private static void say(String s) {
        System.out.println("PEER " + s);
        System.out.flush();
    }
}
