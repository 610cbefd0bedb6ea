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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Job 18: the share center's action_send_file with a peer connected sends the two files to it.
 * This JVM is the hotspot owner; the peer (TransportPeerSide) runs in a second JVM on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesSwofSendToPeerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        LinkedTaskManager.getInstance().clearPendingFiles();
        TransportPhones.stop();
    }

    @Test
    public void sendFileIntentReachesConnectedPeer() throws Exception {
        File rootA = tmp.newFolder("owner");
        File rootB = tmp.newFolder("peer");
        TransportPhones.start(true, "127.0.0.1", rootA);
        TransportPhones.startPeer(rootB);
        assertTrue(TransportPhones.ask("connect " + ReceiveService.listenPort).startsWith("CONNECTED "));
        assertTrue(TransportPhones.waitFor(() -> SwofManager.getInstance().remoteDevice != null, 20000));
        assertTrue(SwofManager.getInstance().isConnected);

        File photo = TransportPhones.randomFile(new File(rootA, "src/photo.jpg"), 300_000);
        File notes = TransportPhones.randomFile(new File(rootA, "src/notes.txt"), 200_000);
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
}
