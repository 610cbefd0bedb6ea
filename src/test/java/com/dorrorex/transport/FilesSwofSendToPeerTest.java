/*
 * Connects this JVM as hotspot owner to a peer running in a second JVM through TransportPhones. It
 * then sends files two ways and checks that the peer receives them byte for byte. First,
 * SwofActivity is opened with action_send_file and a list of paths. Then the home page is opened
 * on page type 6, all rows are selected and the bar's send button is clicked. Received files land
 * under the peer root in folders by type.
 */
package com.dorrorex.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.ai.vshare.R;

import com.ai.vshare.home.sharecenter.local.SwofActivity;
import com.dorrorex.SwofManager;
import com.dorrorex.util.PathUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Job 18: with a peer connected, the share center's action_send_file and its home page's send
 * deliver the files to it.
 * This JVM is the hotspot owner; the peer (TransportPeerSide) runs in a second JVM on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesSwofSendToPeerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        // Clears files still queued in the shared task manager, then stops both phones, so a
        // failed send does not carry into later tests.
        LinkedTaskManager.getInstance().clearPendingFiles();
        TransportPhones.stop();
    }

    @Test
    public void sendFileIntentReachesConnectedPeer() throws Exception {
        File rootA = tmp.newFolder("owner");
        File rootB = tmp.newFolder("peer");
        TransportPhones.start(true, "127.0.0.1", rootA);
        TransportPhones.startPeer(rootB);
        // The peer answers "CONNECTED <id>" once it sees the owner; the owner side is then awaited
        // separately until it has a remote device.
        assertTrue(TransportPhones.ask("connect " + ReceiveService.listenPort).startsWith("CONNECTED "));
        assertTrue(TransportPhones.waitFor(() -> SwofManager.getInstance().remoteDevice != null, 20000));
        assertTrue(SwofManager.getInstance().isConnected);

        // Random contents make the byte-for-byte comparison below meaningful.
        File photo = TransportPhones.randomFile(new File(rootA, "src/photo.jpg"), 300_000);
        File notes = TransportPhones.randomFile(new File(rootA, "src/notes.txt"), 200_000);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo.getAbsolutePath());
        paths.add(notes.getAbsolutePath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwofActivity.class);
        intent.setAction("action_send_file");
        intent.putStringArrayListExtra("file_path_list", paths);
        // setup() alone starts the send: the intent's action and path list drive the transfer.
        Robolectric.buildActivity(SwofActivity.class, intent).setup();

        // The peer stores the photo under Photos and the text file under Files.
        File gotPhoto = new File(rootB, "Photos/photo.jpg");
        File gotNotes = new File(rootB, "Files/notes.txt");
        // Waits up to 30 seconds until both lengths match the sources, then compares the full
        // contents.
        assertTrue(TransportPhones.waitFor(() -> gotPhoto.length() == photo.length()
                && gotNotes.length() == notes.length(), 30000));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(gotPhoto.toPath()));
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(gotNotes.toPath()));

        // The home page, as the file browser's Connect opens it: select-all, then the bar's send.
        File storage = new File(PathUtil.getPrimaryPath());
        File song = TransportPhones.randomFile(new File(storage, "song.mp3"), 250_000);
        File memo = TransportPhones.randomFile(new File(storage, "memo.txt"), 150_000);
        try {
            Intent page = new Intent(RuntimeEnvironment.getApplication(), SwofActivity.class);
            SwofActivity home = Robolectric.buildActivity(SwofActivity.class,
                    page.setAction("switch_page").putExtra("ex_type", 6)).setup().get();
            ListView list = (ListView) home.findViewById(R.id.hh);
            // The adapter counts a header, the two files and a footer, so a count of 4 means both
            // files are loaded.
            assertTrue(TransportPhones.waitFor(() -> list.getAdapter().getCount() == 4, 10000)); // header, 2 rows, footer
            home.findViewById(R.id.files_title_select_all).performClick();
            // After select-all, clicking R.id.al sends the selection; song.mp3 lands under Audios.
            home.findViewById(R.id.al).performClick();
            File gotSong = new File(rootB, "Audios/song.mp3");
            File gotMemo = new File(rootB, "Files/memo.txt");
            assertTrue(TransportPhones.waitFor(() -> gotSong.length() == song.length()
                    && gotMemo.length() == memo.length(), 30000));
            assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(gotSong.toPath()));
            assertArrayEquals(Files.readAllBytes(memo.toPath()), Files.readAllBytes(gotMemo.toPath()));
        } finally {
            song.delete();
            memo.delete();
        }
    }
}
