/*
 * Checks how HomeActivity handles a SEND_MULTIPLE share that OuterShareActivity forwards. With a
 * connected peer, both files become send tasks and the session screen opens; without one, they
 * stay in LinkedTaskManager's pending files and the hotspot connect fragment is shown. A share
 * that arrives through newIntent after a switch-tab broadcast is handled on resume. forwardedShare
 * builds the forwarded intent from two temporary files and asserts the manifest routing along the
 * way. setUp and tearDown reset the LinkedTaskManager and SwofManager singletons, so tasks and the
 * connected flag do not carry over between tests.
 */
package com.ai.vshare.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ai.vshare.home.session.SessionActivity;
import com.ai.vshare.home.share.views.HotspotConnectFragment;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.SwofManager;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.TransportTask;
import com.dorrorex.transport.LinkedTaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** Job 14: files shared from another app join the selection; they are sent if a peer is connected. */
@RunWith(RobolectricTestRunner.class)
public class TransportOuterShareTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The two files shared in every test, written by setUp with 1200 and 3400 zero bytes.
     */
    private File first;
    private File second;

    @Before
    public void setUp() throws Exception {
        PrefsHelper.putString("firstIn", "hasIntalled");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Pending files are cleared before each test as well as after it, because the singleton
        // can still hold entries left by another test class.
        LinkedTaskManager.getInstance().clearPendingFiles();
        first = write("notes.txt", 1200);
        second = write("photo.jpg", 3400);
    }

    @After
    public void tearDown() {
        LinkedTaskManager.getInstance().clearPendingFiles();
        LinkedTaskManager.getInstance().sendTasks.clear();
        SwofManager.getInstance().isConnected = false;
        SwofManager.getInstance().remoteDevice = null;
    }

    @Test
    public void twoSharedFilesAreSentToTheConnectedPeer() throws Exception {
        PeerInfo peer = new PeerInfo();
        peer.utdid = "peer";
        peer.name = "Bob";
        peer.ip = "127.0.0.1";
        // The test asserts only that send tasks are created and the pending list is emptied, not
        // that anything is delivered.
        try (ServerSocket free = new ServerSocket(0)) {
            peer.serverPort = free.getLocalPort();   // nothing listens there once closed
        }
        SwofManager.getInstance().remoteDevice = peer;
        // Both fields are set before HomeActivity is built, because the share is handled during
        // its setup.
        SwofManager.getInstance().isConnected = true;

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, forwardedShare()).setup().get();
        // The idle lets the main-thread work from handling the share run before the task maps are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Set<String> sent = new HashSet<>();
        // sendTasks is a map, so only the file paths of its values are compared, as a set; keys
        // and order do not matter.
        for (TransportTask task : LinkedTaskManager.getInstance().sendTasks.values()) {
            sent.add(task.filePath);
        }
        assertTrue(sent.toString(), sent.contains(first.getPath()) && sent.contains(second.getPath()));
        // Files that were sent must also leave the pending list, so 0 remain.
        assertEquals(0, LinkedTaskManager.getInstance().pendingFiles.size());
        Intent session = shadowOf(home).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), session.getComponent().getClassName());
        // The session screen must open for the peer's utdid, passed in the "id" extra.
        assertEquals("peer", session.getStringExtra("id"));
    }

    @Test
    public void withoutAPeerTheFilesWaitInTheSelectionAndTheConnectPageOpens() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, forwardedShare()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Set<String> picked = new HashSet<>();
        for (TransportTask task : LinkedTaskManager.getInstance().pendingFiles.values()) {
            picked.add(task.filePath);
        }
        assertTrue(picked.toString(), picked.contains(first.getPath()) && picked.contains(second.getPath()));
        // A second idle lets any fragment transaction posted while handling the share complete
        // before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        boolean connectPage = home.getSupportFragmentManager()
                .findFragmentByTag(HotspotConnectFragment.class.getSimpleName()) instanceof HotspotConnectFragment;
        assertTrue(connectPage);
    }

    /** A share arriving while the session's "switch tab" request is still pending is handled on resume. */
    @Test
    public void shareAfterTheSwitchTabRequestIsHandledOnResume() throws Exception {
        // Built without an intent, so the share arrives only later through newIntent.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // SessionActivity's send button asks the home screen to switch to the share tab
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("action_switch_tab").putExtra("tab_index", 1));
        shadowOf(Looper.getMainLooper()).idle();

        // The share arrives while the activity is paused and is delivered before resume and
        // postResume run.
        controller.pause().newIntent(forwardedShare()).resume().postResume();
        shadowOf(Looper.getMainLooper()).idle();

        // After resume the stored "action_share_external" entry must be gone, both files must be
        // pending, and the connect fragment must be shown.
        assertFalse(home.pendingExtras.containsKey("action_share_external"));
        assertEquals(2, LinkedTaskManager.getInstance().pendingFiles.size());
        assertTrue(home.getSupportFragmentManager()
                .findFragmentByTag(HotspotConnectFragment.class.getSimpleName()) instanceof HotspotConnectFragment);
    }

    /** SEND_MULTIPLE from another app: the manifest routes it to OuterShareActivity, which hands it to HomeActivity. */
    private Intent forwardedShare() {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(first));
        uris.add(Uri.fromFile(second));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Resolves the share against the manifest first, and requires that it reach
        // OuterShareActivity.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0);
        assertNotNull(target);
        assertEquals(OuterShareActivity.class.getName(), target.activityInfo.name);
        OuterShareActivity outer = Robolectric.buildActivity(OuterShareActivity.class, share).setup().get();
        // OuterShareActivity must start HomeActivity with the same action and finish itself; that
        // started intent is what the tests give to HomeActivity.
        Intent forwarded = shadowOf(outer).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, forwarded.getAction());
        assertTrue(outer.isFinishing());
        return forwarded;
    }

    /**
     * Creates a file of the given number of zero bytes in the temporary folder; only its path and
     * size matter to the tests.
     */
    private File write(String name, int size) throws Exception {
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }
}
