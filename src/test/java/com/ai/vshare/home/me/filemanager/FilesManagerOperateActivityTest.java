/*
 * Tests FileManagerOperateActivity's tabs over a media scan of a temporary folder. Scanned files
 * fill FileManager's videos, audios and docs lists and the tabs' adapters. A selected file is
 * deleted from disk and from the list, and a long press opens a three-entry menu whose select
 * entry starts edit mode. A "fileType" extra picks the shown tab. Scans finish asynchronously, so
 * tests poll with waitUntil before asserting. FileManager is a singleton, so tearDown drops its
 * scanner, clears scanCompleted and the selection, and the next test starts a fresh scan.
 */
package com.ai.vshare.home.me.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.ai.vshare.R;
import com.ai.vshare.home.share.views.ShareTestStorage;
import com.pp.fcscanner.ScannerBuilder;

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

@RunWith(RobolectricTestRunner.class)
public class FilesManagerOperateActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a 100-byte file at a path relative to the temporary root; paths may include
     * sub-folders such as Movies/.
     */
    private void write(String path) throws Exception {
        ShareTestStorage.write(new File(tmp.getRoot(), path), 100);
    }

    /**
     * Polls up to 200 rounds of looper draining plus a 20 ms sleep, about 4 s in all, and returns
     * silently on timeout so the asserts that follow report the failure.
     */
    private static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() {
        FileManager m = FileManager.getInstance();
        m.mediaScanner = null;
        m.scanCompleted = false;
        m.clearSelected();
    }

    /** The scan fills the tabs by kind; a selected file is deleted from disk and list after the confirm. */
    @Test
    public void tabsListScannedFilesAndDeleteRemovesSelection() throws Exception {
        // Five files are written; the expected counts are 2 videos (mp4, mkv), 1 audio and 1 doc,
        // and the jpg is not checked in any of these lists.
        write("Movies/a.mp4");
        write("Movies/b.mkv");
        write("Music/c.mp3");
        write("DCIM/d.jpg");
        write("notes.txt");
        final FileManager manager = FileManager.getInstance();
        // The media scanner as HomeActivity builds it.
        ShareTestStorage.useMediaScanner(tmp.getRoot());

        ActivityController<FileManagerOperateActivity> controller =
                Robolectric.buildActivity(FileManagerOperateActivity.class).setup();
        final FileManagerOperateActivity activity = controller.get();
        // Waits for both the completion flag and the second video, then drains the looper once
        // more before reading any counts.
        waitUntil(() -> manager.scanCompleted && manager.videos.size() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, manager.videos.size());
        assertEquals(1, manager.audios.size());
        assertEquals(1, manager.docs.size());

        FileManagerFragment audioTab = null;
        FileManagerFragment videoTab = null;
        // Every fragment is cast to FileManagerFragment; type 4 and type 3 are the tabs compared
        // against the audio and video counts.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            FileManagerFragment fm = (FileManagerFragment) f;
            if (fm.type == 4) audioTab = fm;
            if (fm.type == 3) videoTab = fm;
        }
        assertEquals(1, audioTab.adapter.getCount());
        assertEquals(2, videoTab.adapter.getCount());

        // Edit mode, select the first video, then the bar's delete and the confirm.
        activity.editMode = true;
        videoTab.adapter.getView(0, null, new FrameLayout(activity)).performClick();
        assertEquals(1, manager.selectedItems.size());
        // The selected file's path is captured before the delete so its removal from disk can be
        // polled.
        final File picked = new File(manager.getSelectedList().get(0).filePath);
        activity.findViewById(R.id.al).performClick();
        activity.findViewById(R.id.ae).performClick();
        waitUntil(() -> !picked.exists());
        assertFalse(picked.exists());
        // After the confirm, 1 video must remain in both the manager and the tab's adapter, the
        // selection must be empty and edit mode must be off.
        assertEquals(1, manager.videos.size());
        assertEquals(1, videoTab.adapter.getCount());
        assertTrue(manager.selectedItems.isEmpty());
        assertFalse(activity.editMode);
    }

    /** A long press offers play, select and delete; select enters edit mode with the file selected. */
    @Test
    public void longPressMenuSelects() throws Exception {
        write("Movies/a.mp4");
        final FileManager manager = FileManager.getInstance();
        // Builds a scanner limited to .mp4 files at depth 4 under the temporary root, with
        // FileManager's appScanCallback so its results land in the manager's lists.
        manager.mediaScanner = new ScannerBuilder().setCallback(manager.appScanCallback)
                .setRootDir(tmp.getRoot().getAbsolutePath()).setMaxDepth(4).addSuffix(".mp4").build();
        final FileManagerOperateActivity activity =
                Robolectric.buildActivity(FileManagerOperateActivity.class).setup().get();
        waitUntil(() -> manager.scanCompleted && manager.videos.size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        FileManagerFragment videoTab = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (((FileManagerFragment) f).type == 3) videoTab = (FileManagerFragment) f;
        }
        android.view.View row = videoTab.adapter.getView(0, null, new FrameLayout(activity));
        // performLongClick returns true only when a listener consumed the press, so the row must
        // handle long presses.
        assertTrue(row.performLongClick());
        android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        java.util.List<String> labels = new java.util.ArrayList<>();
        android.view.View select = null;
        // The menu entries are the TextViews directly under the first child of the dialog's
        // content view, and their labels must appear in the order c9, ds, c5.
        android.view.ViewGroup box = (android.view.ViewGroup) menu.findViewById(android.R.id.content);
        android.view.ViewGroup list = (android.view.ViewGroup) box.getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof android.widget.TextView) {
                android.widget.TextView t = (android.widget.TextView) list.getChildAt(i);
                labels.add(t.getText().toString());
                // The entry labelled with string ds is kept so it can be clicked below.
                if (t.getText().toString().equals(activity.getString(R.string.ds))) select = t;
            }
        }
        assertEquals(java.util.Arrays.asList(activity.getString(R.string.c9), activity.getString(R.string.ds),
                activity.getString(R.string.c5)), labels);
        select.performClick();
        // After that click, edit mode must be on with exactly one selected item.
        assertTrue(activity.editMode);
        assertEquals(1, manager.selectedItems.size());
    }

    /** A "fileType" of 2 opens on the apps tab. */
    @Test
    public void fileTypeOpensItsTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileManagerOperateActivity.class)
                .putExtra("fileType", 2);
        FileManagerOperateActivity activity = Robolectric.buildActivity(FileManagerOperateActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Stays -1 if no fragment reports a visible user hint; the visible fragment's type must be
        // 2.
        int shown = -1;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint()) shown = ((FileManagerFragment) f).type;
        }
        assertEquals(2, shown);
    }
}
