/*
 * Drives SwofActivity and checks what it queues in LinkedTaskManager's shared pendingFiles and
 * which activity it starts next. The first two tests send paths through an "action_send_file"
 * intent, once at launch and once through newIntent. The third opens the home page over the
 * primary storage path, waits for its list to load, then taps rows, select-all and send. Each test
 * first sets SwofManager's singleton isConnected flag to false, so the no-peer path is taken.
 * tearDown empties pendingFiles so counts do not carry over between tests.
 */
package com.ai.vshare.home.sharecenter.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.share.views.AudioFragment;
import com.ai.vshare.home.share.views.SharePickFilesTest;
import com.ai.vshare.home.share.views.ShareTestStorage;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.PathUtil;

import com.dorrorex.SwofManager;
import com.dorrorex.transport.LinkedTaskManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FilesSwofActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // pendingFiles lives in a singleton that outlives each test's application, so without this
        // the next test's size assertions would start from leftover entries.
        LinkedTaskManager.getInstance().clearPendingFiles();
    }

    /** action_send_file without a peer queues the existing files and opens the connect page. */
    @Test
    public void sendFileWithoutPeerQueuesFilesAndOpensConnectPage() throws Exception {
        SwofManager.getInstance().isConnected = false;
        File a = tmp.newFile("a.txt");
        File b = tmp.newFile("b.jpg");
        ArrayList<String> paths = new ArrayList<>();
        paths.add(a.getAbsolutePath());
        paths.add(b.getAbsolutePath());
        // The third path names a file that is never created, so only the two existing files are
        // expected to be queued: 3 paths in, 2 pending.
        paths.add(new File(tmp.getRoot(), "gone.txt").getAbsolutePath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwofActivity.class);
        intent.setAction("action_send_file");
        intent.putStringArrayListExtra("file_path_list", paths);
        SwofActivity activity = Robolectric.buildActivity(SwofActivity.class, intent).setup().get();
        // Runs posted main-looper work, so queuing and the next activity start have happened
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, LinkedTaskManager.getInstance().pendingFiles.size());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SwofConnectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("action_search_hotspot", next.getAction());
    }

    /** A second intent reaches the running screen. */
    @Test
    public void newIntentIsHandled() throws Exception {
        SwofManager.getInstance().isConnected = false;
        // Launches with a plain intent first, so the screen is already running when the send
        // intent arrives through newIntent.
        org.robolectric.android.controller.ActivityController<SwofActivity> controller =
                Robolectric.buildActivity(SwofActivity.class,
                        new Intent(RuntimeEnvironment.getApplication(), SwofActivity.class)).setup();
        File a = tmp.newFile("c.txt");
        Intent send = new Intent(RuntimeEnvironment.getApplication(), SwofActivity.class);
        send.setAction("action_send_file");
        send.putExtra("file_path", a.getAbsolutePath());
        controller.newIntent(send);
        shadowOf(Looper.getMainLooper()).idle();
        // A single "file_path" extra queues one file, so the single-path form is accepted as well
        // as the list form.
        assertEquals(1, LinkedTaskManager.getInstance().pendingFiles.size());
        assertEquals(SwofConnectActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opened as the panel's Send opens it: the home page lists the storage's files (type 6); a tap
     * selects and unselects, the title bar's select-all takes the shown files, the bar's send opens
     * the connect page without a peer; switch_page (the file browser's Connect) shows that type.
     */
    @Test
    public void homePageListsSelectsSendsAndSwitches() throws Exception {
        SwofManager.getInstance().isConnected = false;
        // Files go under the primary storage path so the home page, which lists that storage,
        // finds them. That path is not a TemporaryFolder, so the finally block removes them.
        File root = new File(PathUtil.getPrimaryPath());
        File a = ShareTestStorage.write(root, "a.txt", 10);
        File b = ShareTestStorage.write(new File(root, "b.mp3"), 20);
        // Creates Music/c.mp3 and keeps the folder, so the storage holds two files and one folder.
        File folder = ShareTestStorage.write(new File(root, "Music"), "c.mp3", 30).getParentFile();
        try {
            Intent open = new Intent(RuntimeEnvironment.getApplication(), SwofActivity.class);
            org.robolectric.android.controller.ActivityController<SwofActivity> controller =
                    Robolectric.buildActivity(SwofActivity.class, open.putExtra("entry_from", "")).setup();
            SwofActivity activity = controller.get();
            ListView list = (ListView) activity.findViewById(R.id.hh);
            // Loading runs off the main thread, so the loop sleeps and drains the looper until the
            // adapter has 5 items or 100 tries (about 2 s) pass. After a timeout the lookups below
            // fail instead.
            for (int i = 0; i < 100 && list.getAdapter().getCount() < 5; i++) { // header, 3 rows, footer
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Searches the inner adapter for the entry at row + 1 that holds a's path and passes
            // row to tap. The search has no bound, so it runs past the end and throws if a is
            // never listed.
            android.widget.Adapter rows = ((android.widget.WrapperListAdapter) list.getAdapter()).getWrappedAdapter();
            int row = 0;
            while (!a.getAbsolutePath().equals(((TransportFileBean) rows.getItem(row + 1)).filePath)) {
                row++;
            }
            LinkedTaskManager tasks = LinkedTaskManager.getInstance();
            // Tapping the same row twice toggles the selection: one pending file and a visible a9
            // after the first tap, none after the second.
            SharePickFilesTest.tap(list, row);
            assertEquals(1, tasks.pendingFiles.size());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.a9).getVisibility());
            SharePickFilesTest.tap(list, row);
            assertEquals(0, tasks.pendingFiles.size());

            // Select-all is expected to queue a.txt and b.mp3 but not the Music folder, giving 2
            // pending and "2" in the cz view.
            activity.findViewById(R.id.files_title_select_all).performClick();
            assertEquals(2, tasks.pendingFiles.size());
            assertEquals("2", ((TextView) activity.findViewById(R.id.cz)).getText().toString());
            // With isConnected false, the al click is expected to open SwofConnectActivity rather
            // than send.
            activity.findViewById(R.id.al).performClick();
            assertEquals(SwofConnectActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // A second select-all click clears the selection, leaving pendingFiles empty.
            activity.findViewById(R.id.files_title_select_all).performClick();
            assertEquals(0, tasks.pendingFiles.size());

            // switch_page with ex_type 4 must set the home fragment's type to 4 and put an
            // AudioFragment in files_home_page.
            controller.newIntent(new Intent("switch_page").putExtra("ex_type", 4));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4, activity.homeFragment.getFileType());
            assertTrue(activity.homeFragment.getChildFragmentManager()
                    .findFragmentById(R.id.files_home_page) instanceof AudioFragment);
        } finally {
            // Cleanup runs even when an assertion fails, so files in the shared storage do not
            // leak into other tests.
            a.delete();
            b.delete();
            ShareTestStorage.deleteTree(folder);
        }
    }
}
