/*
 * Covers the file-picking tabs of the share screen (files by path, audio, received, photos and
 * apps), each hosted alone in a plain FragmentActivity. setUp creates a ShareTestStorage and saves
 * the configured rootPath; tearDown clears the pending selection, restores rootPath and deletes
 * the storage. The tabs load off the main thread, so waitForRows alternates sleeping and idling
 * until enough data rows exist, while tap and onScreen work on child views that are already laid
 * out. Selection is checked through LinkedTaskManager, whose pending files are shared singleton
 * state cleared around each test.
 */
package com.ai.vshare.home.share.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.VideoFullScreenActivity;
import com.dorrorex.SwofManager;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SharePickFilesTest {
    private ShareTestStorage storage;
    private File root;
    private String rootPath;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        LinkedTaskManager.getInstance().clearPendingFiles();
        storage = new ShareTestStorage();
        root = new File(storage.root, "sharetest");
        // Saved because the received-files test points rootPath at its own folder.
        rootPath = SwofManager.getInstance().getConfig().rootPath;
    }

    @After
    public void tearDown() {
        LinkedTaskManager.getInstance().clearPendingFiles();
        SwofManager.getInstance().getConfig().rootPath = rootPath;
        storage.delete();
    }

    static File write(File dir, String name, int size) throws Exception {
        return ShareTestStorage.write(dir, name, size);
    }

    /**
     * setup() takes the activity through resume, and commitNow attaches the fragment
     * synchronously, so getView is non-null as soon as this returns.
     */
    static FragmentActivity host(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    /** Background loads post back to the main thread: run both until the list has rows. */
    static void waitForRows(ListView list, int rows) throws InterruptedException {
        // Only rows beyond headers and footers are counted; up to 100 rounds of 20 ms, about 2 s,
        // ending quietly on timeout.
        for (int i = 0; i < 100 && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() < rows; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first cell the grid shows on screen that holds the given view. */
    static View onScreen(android.widget.GridView grid, int id) {
        // Idling first lets posted layout work run; only cells currently laid out are searched,
        // and null comes back when none holds the id.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(id) != null) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the row the list shows on screen. */
    public static void tap(ListView list, int row) {
        // row is a data index: adding the header count gives the adapter position, and subtracting
        // the first visible position gives the child index. For example, with one header, row 0
        // and first visible 0, child 1 is tapped. A row that is off screen yields a null view.
        int position = row + list.getHeaderViewsCount();
        shadowOf(Looper.getMainLooper()).idle();
        View view = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(view, position, position);
    }

    /** The files tab lists a folder by path, opens a sub-folder and goes back; a tap selects and unselects. */
    @Test
    public void filesTabBrowsesByPathAndTapSelects() throws Exception {
        write(root, "notes.txt", 100);
        File song = write(new File(root, "music"), "song.mp3", 300);
        FilePathFragment fragment = FilePathFragment.newInstance(6, "Storage", root.getAbsolutePath());
        host(fragment);
        ListView list = (ListView) fragment.getView().findViewById(R.id.hh);
        waitForRows(list, 2);
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        // the folder row opens the folder
        int folderRow = ((TransportFileBean) fragment.adapter.getItem(list.getHeaderViewsCount())).isDirectory ? 0 : 1;
        tap(list, folderRow);
        waitForRows(list, 1);
        shadowOf(Looper.getMainLooper()).idle();
        TransportFileBean item = (TransportFileBean) fragment.adapter.getItem(list.getHeaderViewsCount());
        assertEquals(song.getAbsolutePath(), item.filePath);

        // Tapping the same row twice toggles it, first into the pending selection and then out of
        // it.
        tap(list, 0);
        assertTrue(LinkedTaskManager.getInstance().containsFile(item));
        tap(list, 0);
        assertFalse(LinkedTaskManager.getInstance().containsFile(item));

        // back goes to the parent folder, then no further than the tab's root
        assertTrue(fragment.isSelected());
        waitForRows(list, 2);
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertFalse(fragment.isSelected());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The audio tab lists what MediaStore holds, when the file is on storage. */
    @Test
    public void audioTabListsMediaStore() throws Exception {
        // addMedia writes the file and registers a MediaStore row for it with a duration of 61000
        // ms.
        File song = ShareTestStorage.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music", "tune.mp3", 500, 61000);
        AudioFragment fragment = new AudioFragment();
        host(fragment);
        ListView list = (ListView) fragment.getView().findViewById(R.id.e_);
        waitForRows(list, 1);
        TransportFileBean item = (TransportFileBean) fragment.adapter.getItem(list.getHeaderViewsCount());
        assertEquals(song.getAbsolutePath(), item.filePath);
        // the row shows the song's length beside its size
        assertEquals("00:01:01 \u00b7 " + item.sizeText,
                ((TextView) fragment.adapter.getView(0, null, list).findViewById(R.id.c8)).getText().toString());
        tap(list, 0);
        assertEquals(1, LinkedTaskManager.getInstance().pendingFiles.size());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The received tab lists the receive folder newest first; a video opens the player, other files go out by intent. */
    @Test
    public void receivedTabListsNewestFirstAndOpensFiles() throws Exception {
        // FileProvider keeps the storage root of the first device it served in a static cache;
        // this test's device has its own storage
        org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        File received = new File(storage.root, "UCShare");
        SwofManager.getInstance().getConfig().rootPath = received.getAbsolutePath();
        File clip = write(new File(received, "Video"), "clip.mp4", 400);
        // note.txt is given the later time, so newest-first order puts it at row 0 and the clip at
        // row 1.
        clip.setLastModified(1000000000000L);
        File note = write(new File(received, "Doc"), "note.txt", 10);
        note.setLastModified(2000000000000L);
        TransFragment fragment = new TransFragment();
        FragmentActivity activity = host(fragment);
        ListView list = (ListView) fragment.getView().findViewById(R.id.fh);
        waitForRows(list, 2);
        assertEquals(note.getAbsolutePath(), ((TransportFileBean) fragment.adapter.getItem(list.getHeaderViewsCount())).filePath);
        assertEquals(clip.getAbsolutePath(), ((TransportFileBean) fragment.adapter.getItem(list.getHeaderViewsCount() + 1)).filePath);

        // Row 1 is the clip; its c4 view starts VideoFullScreenActivity with the item as the
        // parcelable extra "video_item".
        fragment.adapter.getView(1, null, list).findViewById(R.id.c4).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoFullScreenActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), ((TransportFileBean) player.getParcelableExtra("video_item")).filePath);

        // The text file in row 0 goes out as an ACTION_VIEW intent instead of opening the player.
        fragment.adapter.getView(0, null, list).findViewById(R.id.c4).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The photos tab shows camera photos by date and image folders; a folder opens its grid, where a tap selects. */
    @Test
    public void photosTabByDateAndByFolder() throws Exception {
        // the device's camera folder
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        write(camera, "a.jpg", 100).setLastModified(1500000000000L);
        // b.jpg is dated 3 × 86400000 ms, three days, after a.jpg, so each photo falls on its own
        // date: two headers plus two photo rows make the 4 rows waited for.
        write(camera, "b.jpg", 100).setLastModified(1500000000000L + 3 * 86400000L);
        ShareTestStorage.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Trip", "sea.jpg", 300, 0);
        ShareTestStorage.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Trip", "hill.jpg", 300, 0);
        PhotoFragment fragment = new PhotoFragment();
        FragmentActivity activity = host(fragment);
        ListView byDate = (ListView) fragment.getView().findViewById(R.id.hv);
        // two days apart: a date header and a row for each photo
        waitForRows(byDate, 4);
        // The camera tab label is the string resource followed by two spaces and the photo count,
        // 2.
        assertEquals(activity.getString(R.string.hg) + "  2", fragment.cameraTab.getText().toString());
        assertEquals(4, byDate.getAdapter().getCount() - byDate.getHeaderViewsCount() - byDate.getFooterViewsCount());

        // Both MediaStore images sit in "Pictures/Trip", so the folder tab counts a single folder.
        fragment.blumeTab.performClick();
        ListView folders = (ListView) fragment.getView().findViewById(R.id.i0);
        waitForRows(folders, 1);
        assertEquals(activity.getString(R.string.hf) + "  1", fragment.blumeTab.getText().toString());
        // Clicking the folder row opens the grid, which holds that folder's two photos.
        folders.getAdapter().getView(folders.getHeaderViewsCount(), null, folders).performClick();
        android.widget.GridView grid = (android.widget.GridView) fragment.getView().findViewById(R.id.hx);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(2, fragment.photoGridAdapter.getCount());
        // Tapping view ho in the first laid-out cell selects exactly one photo.
        onScreen(grid, R.id.ho).findViewById(R.id.ho).performClick();
        assertEquals(1, LinkedTaskManager.getInstance().pendingFiles.size());
        // back returns from the folder to the folder list
        assertTrue(fragment.isSelected());
        assertEquals(View.VISIBLE, folders.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        new File(camera, "a.jpg").delete();
        new File(camera, "b.jpg").delete();
    }

    /** With no camera folder photos, the by-date list shows the photos in DCIM's other folders. */
    @Test
    public void photosTabFallsBackToDcimFolders() throws Exception {
        // DCIM holds only a Screenshots folder and no Camera folder here.
        File shot = write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots"), "s.png", 100);
        PhotoFragment fragment = new PhotoFragment();
        host(fragment);
        ListView byDate = (ListView) fragment.getView().findViewById(R.id.hv);
        // a date header and the photo's row
        waitForRows(byDate, 2);
        assertEquals(2, byDate.getAdapter().getCount() - byDate.getHeaderViewsCount() - byDate.getFooterViewsCount());
        shadowOf(Looper.getMainLooper()).idle();
        shot.delete();
    }

    /** The apps tab lists installed apps, not system ones; a tap selects the app's package file. */
    @Test
    public void appsTabListsInstalledApps() throws Exception {
        File apk = write(new File(storage.root, "app"), "base.apk", 2048);
        // The package points sourceDir at the written apk and sets a plain label; its flags are
        // left at zero, so it is not marked as a system app.
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.example.notes";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ShareFragment fragment = new ShareFragment();
        host(fragment);
        android.widget.GridView grid = (android.widget.GridView) fragment.getView().findViewById(R.id.gz);
        com.dorrorex.model.FileInfoBean notes = null;
        // Polls up to 100 rounds of 20 ms for an adapter item that is a FileInfoBean named
        // "Notes", since apps load in the background.
        for (int i = 0; i < 100 && notes == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (int r = 0; r < grid.getAdapter().getCount() && notes == null; r++) {
                Object item = grid.getAdapter().getItem(r);
                if (item instanceof com.dorrorex.model.FileInfoBean && "Notes".equals(((com.dorrorex.model.FileInfoBean) item).fileName)) {
                    notes = (com.dorrorex.model.FileInfoBean) item;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks every laid-out cell whose hk text reads "Notes".
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.hk);
            if (name != null && "Notes".equals(name.getText().toString())) {
                grid.getChildAt(i).performClick();
            }
        }
        // The app's selected entry is its package file, the sourceDir given above.
        assertEquals(apk.getAbsolutePath(), notes.filePath);
        assertTrue(LinkedTaskManager.getInstance().containsFile(notes));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
