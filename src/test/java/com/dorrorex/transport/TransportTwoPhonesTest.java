/*
 * Transport tests: the first test runs this JVM and a second peer JVM as two phones on one
 * machine. Commands go to the peer through TransportPhones.ask and next. It connects, sends two
 * files and checks their bytes and both sides' records. It then cancels a large transfer part-way,
 * resumes it, and disconnects. The helpers read the LinkedTaskManager and RecordDbManager
 * singletons of this JVM. The second test feeds Message2.readMessage a message that ends before
 * the length its header claims.
 */
package com.dorrorex.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorrorex.SwofManager;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.model.CompletedTransportTask;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.TransportTask;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 6: two phones on this machine. This JVM is the hotspot owner; the joiner runs in a second
 * JVM (TransportPeerSide) and reaches this one through the peer-address setting (127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class TransportTwoPhonesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        // Stops the phones after each test, so the peer process and this JVM's services don't
        // outlive the test.
        TransportPhones.stop();
    }

    @Test
    public void joinerSendsTwoFilesThenACancelledFileIsResumed() throws Exception {
        File rootA = tmp.newFolder("owner");
        File rootB = tmp.newFolder("joiner");
        TransportPhones.start(true, "127.0.0.1", rootA);
        // The peer's ready line is split on spaces: word 1 is its port and word 2 is its id.
        String[] ready = TransportPhones.startPeer(rootB).split(" ");
        int peerPort = Integer.parseInt(ready[1]);
        String peerId = ready[2];

        // HELLO through the address setting, then heartbeats both ways
        assertTrue(TransportPhones.ask("connect " + ReceiveService.listenPort).startsWith("CONNECTED "));
        // waitFor polls the condition for up to the given number of milliseconds; its result is
        // asserted each time.
        assertTrue(TransportPhones.waitFor(() -> SwofManager.getInstance().remoteDevice != null, 20000));
        PeerInfo joiner = SwofManager.getInstance().remoteDevice;
        assertEquals(peerId, joiner.utdid);
        assertEquals("127.0.0.2", joiner.ip);
        assertEquals(peerPort, joiner.serverPort);
        assertTrue(TransportPhones.waitFor(
                () -> ConnectionHandler.getInstance().heartbeatTimes.containsKey("127.0.0.2"), 20000));

        // two files picked on the joiner land in the owner's category folders
        File photo = TransportPhones.randomFile(new File(rootB, "src/photo.jpg"), 700_000);
        File notes = TransportPhones.randomFile(new File(rootB, "src/notes.txt"), 1_300_000);
        assertEquals("SENDING", TransportPhones.ask("send " + photo + " " + notes));
        // The owner files received data by type: the jpg is expected under Photos and the txt
        // under Files.
        File gotPhoto = new File(rootA, "Photos/photo.jpg");
        File gotNotes = new File(rootA, "Files/notes.txt");
        // A receive task counts as done when its state is 0 (see doneReceives).
        assertTrue(TransportPhones.waitFor(() -> doneReceives() == 2, 30000));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(gotPhoto.toPath()));
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(gotNotes.toPath()));

        // both sides' session data list them as done
        assertTrue(TransportPhones.waitFor(() -> doneRecords(peerId) == 2, 10000));
        // The peer's records must list both files in the same form that the records command
        // prints.
        List<String> theirs = records();
        assertTrue(theirs.toString(), theirs.contains("REC photo 0 1") && theirs.contains("REC notes 0 1"));

        // a big file is cancelled half-way by the receiver, then resumed from where it stopped
        File movie = TransportPhones.randomFile(new File(rootB, "src/movie.bin"), 64 << 20);
        // 64 << 20 is 67108864 bytes, large enough that the receiver can cancel while the transfer
        // is still running.
        assertEquals("SENDING", TransportPhones.ask("send " + movie));
        // While a receive is running, its data goes to a .tmp file next to the final name.
        File part = new File(rootA, "Files/movie.bin.tmp");
        assertTrue(TransportPhones.waitFor(() -> part.length() > 0, 30000));
        TransportTask task = receiveTask("movie");
        // The cancel packet names the task id and its direction, and is sent straight to the
        // joiner's server port.
        Packet cancel = new Packet();   // the session item's cancel (SessionAdapter R.id.ap)
        cancel.putInt("msgType", 1);
        cancel.putIntArray("fIds", new int[]{task.getTaskId()});
        cancel.putInt("cType", task.direction);
        MessageChannel.send(joiner.ip, joiner.serverPort, cancel);
        // State 5 is what the cancelled receive task is expected to reach.
        assertTrue(TransportPhones.waitFor(() -> task.state == 5, 10000));
        // The length is read only once the .tmp file stops growing; it must be more than zero and
        // less than the whole file.
        long half = stableLength(part);
        assertTrue(half > 0 && half < movie.length());

        // The task is put into resume state 1 and state 3 before the resume message is sent, as
        // the session item does.
        task.resumeState = 1;            // the session item's resume (SessionAdapter R.id.fy)
        task.state = 3;
        MessageChannel.send(joiner.ip, joiner.serverPort, TransferMessages.buildResumeMessage(
                new int[]{task.getTaskId()}, SwofManager.getInstance().getUserInfo().userId, task.resumeState));
        // State 0 means done again; the resumed file must match the source byte for byte.
        assertTrue(TransportPhones.waitFor(() -> task.state == 0, 60000));
        assertArrayEquals(Files.readAllBytes(movie.toPath()), Files.readAllBytes(new File(rootA, "Files/movie.bin").toPath()));
        // The .tmp file is gone, and no second copy was made under a new name such as movie_1.bin.
        assertFalse(part.exists());
        assertFalse(new File(rootA, "Files/movie_1.bin").exists());

        // disconnect (105)
        assertEquals("DISCONNECTED", TransportPhones.ask("disconnect " + ReceiveService.listenPort));
        // The peer reports DISCONNECTED, and this side clears its remote device within 20 seconds.
        assertTrue(TransportPhones.waitFor(() -> SwofManager.getInstance().remoteDevice == null, 20000));
    }

    /** A peer's header claims 2^31-1 bytes but only "{}" follows: the read ends in EOFException. */
    @Test
    public void messageEndingBeforeItsHeaderLengthThrowsEOFException() {
        // The first four bytes read as the big-endian length 0x7fffffff, but only two body bytes
        // follow.
        byte[] wire = {0x7f, (byte) 0xff, (byte) 0xff, (byte) 0xff, '{', '}'};
        assertThrows(EOFException.class, () -> Message2.readMessage(new ByteArrayInputStream(wire)));
    }

    /**
     * Counts this JVM's receive tasks whose state is 0.
     */
    private static int doneReceives() {
        int n = 0;
        for (TransportTask t : LinkedTaskManager.getInstance().receiveTasks.values()) {
            n += t.state == 0 ? 1 : 0;
        }
        return n;
    }

    /**
     * Counts saved records for the peer that are received (direction 0) and done (state 0).
     */
    private static int doneRecords(String peerId) {
        int n = 0;
        ArrayList<CompletedTransportTask> list = RecordDbManager.getInstance().getTransfersByUid(peerId);
        for (CompletedTransportTask t : list) {
            n += t.state == 0 && t.direction == 0 ? 1 : 0;
        }
        return n;
    }

    /**
     * Waits up to ten seconds for the task to appear, and still returns null if it never does.
     */
    private static TransportTask receiveTask(String name) throws Exception {
        TransportPhones.waitFor(() -> find(name) != null, 10000);
        return find(name);
    }

    private static TransportTask find(String name) {
        for (TransportTask t : LinkedTaskManager.getInstance().receiveTasks.values()) {
            if (name.equals(t.fileName)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Reads the length every 300 ms until two reads in a row match. waitFor with a condition that
     * never holds serves as the 300 ms pause.
     */
    private static long stableLength(File f) throws Exception {
        long last = -1;
        while (f.length() != last) {
            last = f.length();
            TransportPhones.waitFor(() -> false, 300);
        }
        return last;
    }

    /**
     * The first line comes from the records command; each later line waits up to ten seconds,
     * until the peer sends END.
     */
    private List<String> records() throws Exception {
        List<String> lines = new ArrayList<>();
        for (String l = TransportPhones.ask("records"); !"END".equals(l); l = TransportPhones.next(10000)) {
            lines.add(l);
        }
        return lines;
    }
}
