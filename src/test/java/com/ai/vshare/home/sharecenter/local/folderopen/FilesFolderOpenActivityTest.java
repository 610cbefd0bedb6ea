/*
 * Checks FolderOpenActivity on a temporary folder holding one mp3, one mp4 and one subfolder. It
 * waits until the activity's type 4 and type 3 lists report loaded. Then each of those lists must
 * hold one file, type 14 must be empty, the pager must have three pages, and two FolderTabFragment
 * pages must each show one row.
 */
package com.ai.vshare.home.sharecenter.local.folderopen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.ai.vshare.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilesFolderOpenActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A folder opens as type tabs: music, videos, and the folder tab for browsing. */
    @Test
    public void folderShowsFilesByType() throws Exception {
        tmp.newFile("song.mp3");
        tmp.newFile("clip.mp4");
        tmp.newFolder("sub");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolderOpenActivity.class);
        intent.putExtra("keyPath", tmp.getRoot().getAbsolutePath());
        FolderOpenActivity activity = Robolectric.buildActivity(FolderOpenActivity.class, intent).setup().get();
        // Loading happens off the main thread, so the loop drains the looper and sleeps up to 100
        // times (about 2 s) until both loaded flags are set.
        for (int i = 0; i < 100 && !(activity.type4Loaded && activity.type3Loaded); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more drain delivers results posted after the loop's last check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.type4Files.size());
        assertEquals(1, activity.type3Files.size());
        // a video is not also listed as a document
        assertTrue(activity.type14Files.isEmpty());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.tv);
        assertEquals(3, pager.getAdapter().getCount());
        int lists = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FolderTabFragment) {
                // Exactly two FolderTabFragments must be found among the activity's fragments,
                // each with one row.
                assertEquals(1, ((FolderTabFragment) f).adapter.getCount());
                lists++;
            }
        }
        assertEquals(2, lists);
    }
}
