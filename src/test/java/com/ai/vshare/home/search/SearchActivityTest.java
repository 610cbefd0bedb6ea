/*
 * Exercises SearchActivity over real files written under "searchtest" on primary storage. Two of
 * the names hold "zebra" in different letter case and in different folders, and one name does not.
 * setUp grants storage permissions and clears the pending selection; tearDown deletes the files
 * deepest first. waitFor polls a view's visibility while the search runs off the main thread. The
 * tests check which matches are listed and in what order, the selection counter, the connect page
 * shown when not linked, the reset done by the clear button, and the nothing-found view.
 */
package com.ai.vshare.home.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.share.views.HotspotConnectFragment;
import com.ai.vshare.home.share.views.ShareTestStorage;
import com.dorrorex.SwofManager;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.PathUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private File folder;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted up front so the activity can read the files without
        // a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // pendingFiles lives in a singleton, so it is cleared both here and in tearDown to keep
        // selections from other tests out of the counts.
        LinkedTaskManager.getInstance().clearPendingFiles();
        // files on the storage the app browses
        folder = new File(PathUtil.getPrimaryPath(), "searchtest");
        ShareTestStorage.write(folder, "zebra-trip.jpg", 300);
        ShareTestStorage.write(new File(folder, "music"), "Zebra song.mp3", 500);
        ShareTestStorage.write(folder, "horse.jpg", 200);
    }

    @After
    public void tearDown() {
        LinkedTaskManager.getInstance().clearPendingFiles();
        // Files are deleted before their folders, because File.delete does nothing to a directory
        // that still has entries.
        new File(folder, "music/Zebra song.mp3").delete();
        new File(folder, "music").delete();
        new File(folder, "zebra-trip.jpg").delete();
        new File(folder, "horse.jpg").delete();
        folder.delete();
    }

    /**
     * Up to 150 rounds of sleeping 20 ms and then idling the main looper, about 3 s in total; it
     * returns quietly if the view never becomes visible.
     */
    private static void waitFor(View view) throws InterruptedException {
        for (int i = 0; i < 150 && view.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A keyword lists the files whose names hold it; a tap selects one; send opens the connect page. */
    @Test
    public void keywordListsMatchesAndSelectionIsSentOrConnects() throws Exception {
        // not linked, no transfer running
        SwofManager.getInstance().isConnected = false;
        // Emptying activeTasks ensures no running transfer changes what the send button does.
        LinkedTaskManager.getInstance().activeTasks.clear();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TextView input = activity.findViewById(R.id.search_input);
        ListView results = activity.findViewById(R.id.search_result_list);

        input.setText("zebra");
        waitFor(results);
        // Footer rows are subtracted so only matches are counted: "zebra-trip.jpg" and "Zebra
        // song.mp3" both match "zebra" despite the capital Z, and horse.jpg does not.
        assertEquals(2, results.getAdapter().getCount() - results.getFooterViewsCount());
        // the screen's own file type (music when none is given) is listed first
        assertEquals("Zebra song.mp3", ((com.ai.vshare.data.model.FileEntry) results.getAdapter().getItem(0)).name);

        // getView with a null convertView inflates the first row; clicking it adds that file to
        // pendingFiles, and the counter view then reads "1".
        results.getAdapter().getView(0, null, results).performClick();
        assertEquals(1, LinkedTaskManager.getInstance().pendingFiles.size());
        assertEquals("1", ((TextView) activity.findViewById(R.id.cz)).getText().toString());

        // not connected: send opens the connect page over the screen
        activity.findViewById(R.id.al).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The connect page is found by the tag it was added under, its class's simple name.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(HotspotConnectFragment.class.getSimpleName()));
        // Back closes the connect page, and idling lets that transaction finish before the clear
        // button is tapped.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // clearing the keyword resets the screen
        activity.findViewById(R.id.header_bar_cleat).performClick();
        // After the clear, the results list, the loading view and the clear button itself are all
        // GONE.
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.header_bar_cleat).getVisibility());
    }

    /** A word no file name holds shows the nothing-found view. */
    @Test
    public void unknownWordShowsNothingFound() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.search_input)).setText("qqqnothing");
        // The test expects loading_view to be the view that becomes visible with no matches, while
        // the results list stays GONE.
        View none = activity.findViewById(R.id.loading_view);
        waitFor(none);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.search_result_list).getVisibility());
    }
}
