/*
 * Drives FileManagerActivity under Robolectric against a temporary folder. One test runs a browse,
 * delete, copy-paste and share sequence, and the other checks that a destroyed screen ignores
 * later selection changes. Both tests open the activity with an intent carrying "key_type" 0 and
 * "key_path" set to the folder root. LinkedTaskManager and FileManager are singletons whose state
 * outlives each test, so tearDown clears their pending and selected files; without that, one
 * test's selection would leak into the next.
 */
package com.ai.vshare.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ai.vshare.R;
import com.ai.vshare.home.me.filemanager.FileManager;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.transport.LinkedTaskManager;

import org.junit.After;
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
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FilesManagerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        LinkedTaskManager.getInstance().clearPendingFiles();
        FileManager.getInstance().clearSelected();
    }

    /**
     * Polls the condition up to 200 times, draining the main looper and sleeping 20 ms each round,
     * so it gives up after about 4 s of sleep. It returns without failing, so each caller follows
     * it with a plain assert that reports a timeout.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Builds a fresh row from the adapter with no recycled view, so a click reaches whatever
     * listener the adapter binds for that position.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** A folder lists its entries; delete removes a selected file; copy and paste duplicate one into a sub-folder; share queues the selection. */
    @Test
    public void browseDeleteCopyPaste() throws Exception {
        // One folder and two files give the 3 rows asserted below; the row indices used later
        // depend on that order.
        File sub = tmp.newFolder("sub");
        final File a = tmp.newFile("a.txt");
        // a.txt gets the 5 bytes of "hello" so the pasted copy can be checked by length, while
        // b.txt stays empty.
        FileOutputStream out = new FileOutputStream(a);
        out.write("hello".getBytes());
        out.close();
        final File b = tmp.newFile("b.txt");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileManagerActivity.class);
        intent.putExtra("key_type", 0);
        intent.putExtra("key_path", tmp.getRoot().getAbsolutePath());
        FileManagerActivity activity = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.c5);
        assertEquals(3, list.getAdapter().getCount());

        // Edit, select b.txt (rows: sub, a.txt, b.txt), delete, confirm.
        activity.findViewById(R.id.s4).performClick();
        row(list, 2).performClick();
        activity.findViewById(R.id.s2).performClick();
        activity.findViewById(R.id.ae).performClick();
        // The delete completes asynchronously, so the wait holds until the file is gone and the
        // list has shrunk to 2 rows.
        waitUntil(() -> !b.exists() && list.getAdapter().getCount() == 2);
        assertFalse(b.exists());
        assertEquals(2, list.getAdapter().getCount());

        // Edit, select a.txt, copy, open sub, paste.
        activity.findViewById(R.id.s4).performClick();
        row(list, 1).performClick();
        // Sets mode 2 directly instead of through a click; the assertion then requires view d1 to
        // be visible in that mode.
        activity.setMode(2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.d1).getVisibility());
        // After the delete, row 0 is still the folder, so clicking it navigates into it, as the
        // fragment's current path confirms.
        row(list, 0).performClick();
        assertEquals(sub.getAbsolutePath(), activity.listFragment.getCurrentPath());
        activity.findViewById(R.id.d0).performClick();
        final File copy = new File(sub, "a.txt");
        // The paste is also asynchronous; the copy must exist in the sub-folder with all 5 bytes,
        // and the source must remain.
        waitUntil(copy::exists);
        assertTrue(copy.exists());
        assertEquals(5, copy.length());
        assertTrue(a.exists());

        // Share: the selection becomes the send queue and the connect entry opens.
        activity.findViewById(R.id.s4).performClick();
        // The list now shows the sub-folder, whose only row is the pasted copy, so exactly one
        // file ends up pending.
        row(list, 0).performClick();
        activity.findViewById(R.id.sg).performClick();
        assertEquals(1, LinkedTaskManager.getInstance().pendingFiles.size());
        assertEquals(com.ai.vshare.home.sharecenter.local.SwofConnectEntryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Once the screen is closed, its selection bar no longer follows FileManager's selection. */
    @Test
    public void closedScreenStopsFollowingTheSelection() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileManagerActivity.class)
                .putExtra("key_type", 0).putExtra("key_path", tmp.getRoot().getAbsolutePath());
        ActivityController<FileManagerActivity> controller = Robolectric.buildActivity(FileManagerActivity.class, intent).setup();
        // The view is captured before the activity is destroyed so that it can still be inspected
        // afterwards.
        View bar = controller.get().findViewById(R.id.eo).findViewById(R.id.a9);
        controller.pause().stop().destroy();

        TransportFileBean file = new TransportFileBean();
        file.filePath = new File(tmp.getRoot(), "x.txt").getPath();
        // Adding a selection to the singleton after destroy must leave the captured view GONE.
        FileManager.getInstance().addSelected(file);
        assertEquals(View.GONE, bar.getVisibility());
    }
}
