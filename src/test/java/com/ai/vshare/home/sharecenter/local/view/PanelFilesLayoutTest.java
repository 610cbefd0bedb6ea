/*
 * Robolectric tests for the files panel: each test inflates panel_files into a bare activity and
 * waits for the main looper and the records database thread. It then checks the category grid, the
 * connection buttons, the transfer progress card or the record card. The tests change shared
 * singletons (SwofManager, LinkedTaskManager, FileManager, RecordDbManager), so setUp and tearDown
 * reset the fields they touch. Tests that save transfer records delete them again in a finally
 * block. The order in each test is fixed: set up the data, call showPanel, drive events, then idle
 * the main looper before each assertion.
 */
package com.ai.vshare.home.sharecenter.local.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.share.views.ShareTestStorage;
import com.ai.vshare.filemanager.FileManagerActivity;
import com.ai.vshare.home.me.filemanager.FileManager;
import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.SwofManager;
import com.dorrorex.database.RecordDbManager;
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

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PanelFilesLayoutTest {
    /**
     * Each test gets a fresh root folder; write and record put every file under it, so the files
     * go away with the folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;
    private FilesLayout layout;

    @Before
    public void setUp() {
        // Grants both storage permissions on the shadow application, so code that checks them
        // while scanning or reading files sees them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The singletons outlive a single test in this JVM, so each test starts unconnected, with
        // no peer and empty send and receive task maps.
        SwofManager.getInstance().isConnected = false;
        SwofManager.getInstance().remoteDevice = null;
        LinkedTaskManager.getInstance().sendTasks.clear();
        LinkedTaskManager.getInstance().receiveTasks.clear();
    }

    @After
    public void tearDown() {
        // The panel is only attached if showPanel ran; detaching it keeps the view from staying in
        // a parent once the test is over.
        if (layout != null && layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        // Only the grid test installs a media scanner; clearing it and the completion flag makes a
        // later scan start from nothing.
        FileManager.getInstance().mediaScanner = null;
        FileManager.getInstance().scanCompleted = false;
        SwofManager.getInstance().isConnected = false;
        SwofManager.getInstance().remoteDevice = null;
        // Undoes addFileByPath from the progress tests, so queued files don't end up in a later
        // test's send.
        LinkedTaskManager.getInstance().clearPendingFiles();
        LinkedTaskManager.getInstance().sendTasks.clear();
    }

    /**
     * Writes a file of size bytes at a path relative to the temp root, for example "Music/a.mp3",
     * and returns it.
     */
    private File write(String path, int size) throws Exception {
        return ShareTestStorage.write(new File(tmp.getRoot(), path), size);
    }

    /**
     * Checks the condition up to 250 times, idling the main looper and sleeping 20 ms between
     * checks, so about five seconds in all. It returns without failing when the condition never
     * holds, and the assertions that follow report it. The final idle runs tasks posted after the
     * last check.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast to FilesLayout assumes the root of panel_files has id panel_files and is that
     * class.
     */
    private void showPanel() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.panel_files);
        layout = (FilesLayout) activity.findViewById(R.id.panel_files);
        shadowOf(Looper.getMainLooper()).idle();
        // The card's first look (guide or record card) comes from the records database thread.
        final CountDownLatch dbDone = new CountDownLatch(1);
        // The database handler runs its messages in order, so this countDown runs only after any
        // record load posted before it. await gives up after ten seconds, and its false return is
        // not checked.
        RecordDbManager.getInstance().handler.post(dbDone::countDown);
        try {
            dbDone.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Runs on the main thread the card updates that the database thread posted back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException when the view is not a TextView.
     */
    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The grid counts the media scanner's files by category; a cell opens that category's list. */
    @Test
    public void categoryGridShowsScannedCountsAndOpensCategory() throws Exception {
        // Six files: two mp3, one mp4 and three images, so the first three grid cells should count
        // 2, 1 and 3.
        write("Music/a.mp3", 100);
        write("Music/b.mp3", 100);
        write("Movies/c.mp4", 100);
        write("DCIM/d.jpg", 100);
        write("DCIM/e.png", 100);
        write("DCIM/f.jpg", 100);
        final FileManager manager = FileManager.getInstance();
        // The media scanner as HomeActivity builds it.
        ShareTestStorage.useMediaScanner(tmp.getRoot());

        showPanel();
        // The grid is the first child of ef; its children are rows of cells (see cell).
        final ViewGroup grid = (ViewGroup) ((ViewGroup) layout.findViewById(R.id.ef)).getChildAt(0);
        // The counts arrive asynchronously, so the wait needs both the finished scan and the
        // Photos cell showing 3.
        waitUntil(() -> manager.scanCompleted && "3".equals(text(cell(grid, 2).getChildAt(0))));
        assertEquals("2", text(cell(grid, 0).getChildAt(0)));
        assertEquals("Music", text(cell(grid, 0).getChildAt(1)));
        // Cell 1 holds the single mp4; only its count is checked, not its label.
        assertEquals("1", text(cell(grid, 1).getChildAt(0)));
        assertEquals("3", text(cell(grid, 2).getChildAt(0)));
        assertEquals("Photos", text(cell(grid, 2).getChildAt(1)));

        // Music opens the file browser's music list (FileListFragment type 4).
        cell(grid, 0).performClick();
        // getNextStartedActivity returns the intent that the click tried to start, which the test
        // can then inspect.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileManagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("key_type", -1));

        // Storage warning (junk clean never used) and the send/receive buttons while unconnected.
        assertEquals(View.VISIBLE, layout.findViewById(R.id.gw).getVisibility());
        // While unconnected, m8 is shown and ci is hidden; the peer connection below swaps them.
        assertEquals(View.VISIBLE, layout.findViewById(R.id.m8).getVisibility());
        assertEquals(View.GONE, layout.findViewById(R.id.ci).getVisibility());

        // A peer connects: the hotspot button shows it.
        PeerInfo peer = new PeerInfo();
        // The map is keyed by the same id that is passed to onDeviceStatus, so the manager can
        // find the peer's entry.
        peer.utdid = "peer-1";
        peer.name = "Bob";
        HashMap<String, PeerInfo> peers = new HashMap<>();
        peers.put("peer-1", peer);
        // Idling afterwards lets the panel apply the status change that was posted to the main
        // looper.
        SwofManager.getInstance().onDeviceStatus(true, "peer-1", peers);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, layout.findViewById(R.id.m8).getVisibility());
        assertEquals(View.VISIBLE, layout.findViewById(R.id.ci).getVisibility());
        // The hotspot button's gk child shows the peer's name field.
        assertEquals("Bob", text(layout.findViewById(R.id.ci).findViewById(R.id.gk)));
    }

    /**
     * Cells sit in rows of four: index i is in row i / 4, column i % 4. For example, i = 2 gives
     * row 0, column 2, and i = 5 gives row 1, column 1.
     */
    private static ViewGroup cell(ViewGroup grid, int i) {
        return (ViewGroup) ((ViewGroup) grid.getChildAt(i / 4)).getChildAt(i % 4);
    }

    /** A send queued in LinkedTaskManager shows on the card, follows its progress and ends in the summary. */
    @Test
    public void progressCardFollowsRunningTransfer() throws Exception {
        showPanel();
        File file = write("send/a.bin", 4000);
        LinkedTaskManager tasks = LinkedTaskManager.getInstance();
        // One file is queued, then sent while unconnected; this is enough to create a send task
        // whose events the card follows.
        tasks.addFileByPath(file.getAbsolutePath());
        tasks.sendPendingFiles();
        shadowOf(Looper.getMainLooper()).idle();
        // With a running send, the progress card rp is shown and the record card rr is hidden.
        TransferProgressView card = (TransferProgressView) layout.findViewById(R.id.rp);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(View.GONE, layout.findViewById(R.id.rr).getVisibility());
        // Only one task was queued, so the first sorted send task is the one that the events below
        // must target.
        int taskId = tasks.getSortedSendTasks().get(0).getTaskId();

        // Half the file sent, as the transfer core reports it.
        ShareEventDispatcher.getInstance().notifyProgressUpdate(true, taskId, "", 0.5f);
        shadowOf(Looper.getMainLooper()).idle();
        // A reported fraction of 0.5f shows as 50 on the card's progress bar.
        assertEquals(50, ((ProgressBar) card.findViewById(R.id.qn)).getProgress());
        assertEquals(TransferProgressView.ProgressState.STATE_ACTIVE, card.state);
        assertEquals("2", text(card.findViewById(R.id.pw)));
        assertEquals(View.VISIBLE, card.findViewById(R.id.qx).getVisibility());

        // Done: the card shows the summary.
        ShareEventDispatcher.getInstance().notifyStatusChanged(true, taskId, "", false);
        // The status change is posted, so the card's state is read only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TransferProgressView.ProgressState.STATE_DONE, card.state);
        assertEquals(View.VISIBLE, card.findViewById(R.id.qm).getVisibility());
        // Although the last progress report said half, the finished card fills the bar to 100.
        assertEquals(100, ((ProgressBar) card.findViewById(R.id.qn)).getProgress());
        assertTrue(text(card.findViewById(R.id.os)).contains("transferred"));
    }

    /** Taken off and put back (as a pager re-adds its page), the panel still follows a transfer's progress. */
    @Test
    public void reattachedPanelFollowsTransferProgress() throws Exception {
        showPanel();
        ViewGroup parent = (ViewGroup) layout.getParent();
        // Removing and re-adding the panel detaches and reattaches it; the transfer starts only
        // afterwards, so the card must still get events after reattachment.
        parent.removeView(layout);
        parent.addView(layout);
        LinkedTaskManager tasks = LinkedTaskManager.getInstance();
        tasks.addFileByPath(write("send/a.bin", 4000).getAbsolutePath());
        tasks.sendPendingFiles();
        shadowOf(Looper.getMainLooper()).idle();
        // Same half-way report as in the test above, aimed at the only send task.
        ShareEventDispatcher.getInstance().notifyProgressUpdate(true, tasks.getSortedSendTasks().get(0).getTaskId(), "", 0.5f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, ((ProgressBar) layout.findViewById(R.id.rp).findViewById(R.id.qn)).getProgress());
    }

    /** With transfer records the record card replaces the guide and sums them by direction. */
    @Test
    public void recordCardSumsReceivedAndSentRecords() throws Exception {
        // Direction 0 is counted as received and 1 as sent. 3 * 1024 bytes is expected to show as
        // "3" with unit "KB".
        TransportTask received = record(0, 3 * 1024);
        TransportTask sent = record(1, 1024);
        // The rows are saved before showPanel so the first load finds them. The finally block
        // deletes them even when an assertion fails, so other tests that read the database don't
        // see them.
        try {
            showPanel();
            assertEquals(View.VISIBLE, layout.findViewById(R.id.rr).getVisibility());
            assertEquals(View.GONE, layout.findViewById(R.id.rp).getVisibility());
            assertEquals("2", text(layout.findViewById(R.id.qq)));
            assertEquals("3", text(layout.findViewById(R.id.qs)));
            assertEquals("KB", text(layout.findViewById(R.id.qt)));
            assertEquals("1", text(layout.findViewById(R.id.qv)));
        } finally {
            RecordDbManager.getInstance().removeRecord(received.getTaskId());
            RecordDbManager.getInstance().removeRecord(sent.getTaskId());
        }
    }

    /** The received banner, with two received records, opens the file browser's list of those two files. */
    @Test
    public void receivedBannerListsReceivedFiles() throws Exception {
        // Two received records, of 1024 and 2048 bytes, give the banner a count of 2.
        TransportTask one = record(0, 1024);
        TransportTask two = record(0, 2048);
        try {
            showPanel();
            // The banner is the second child of ef; the first is the category grid.
            View banner = ((ViewGroup) layout.findViewById(R.id.ef)).getChildAt(1);
            assertEquals("Received files: 2", text(banner));
            banner.performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(10, next.getIntExtra("key_type", -1));
            // Builds the file browser from the intent the click started, so the list shows exactly
            // what that intent selects.
            FileManagerActivity browser = Robolectric.buildActivity(FileManagerActivity.class, next).setup().get();
            ListView list = (ListView) browser.findViewById(R.id.c5);
            assertEquals(2, list.getAdapter().getCount());
            // The paths are collected into a set, so the check doesn't depend on the order of the
            // list.
            HashSet<String> paths = new HashSet<>();
            for (int i = 0; i < 2; i++) {
                paths.add(((TransportTask) list.getAdapter().getItem(i)).filePath);
            }
            assertEquals(new HashSet<>(Arrays.asList(one.filePath, two.filePath)), paths);
        } finally {
            RecordDbManager.getInstance().removeRecord(one.getTaskId());
            RecordDbManager.getInstance().removeRecord(two.getTaskId());
        }
    }

    /**
     * Writes a real file named from direction and size, for example rec/0-1024.bin for record(0,
     * 1024). It saves the task with state 0 for peer "peer-1" and returns it so the caller can
     * delete its row by task id.
     */
    private TransportTask record(int direction, int size) throws Exception {
        TransportTask task = new TransportTask();
        task.filePath = write("rec/" + direction + "-" + size + ".bin", size).getAbsolutePath();
        task.fileName = "f" + direction;
        task.fileSize = size;
        task.direction = direction;
        task.state = 0;
        task.utdid = "peer-1";
        RecordDbManager.getInstance().saveRecord(task);
        return task;
    }
}
