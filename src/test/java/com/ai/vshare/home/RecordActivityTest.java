package com.ai.vshare.home;

import static com.dorrorex.database.CoreRecordDbTest.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.share.views.ShareTestStorage;
import com.dorrorex.database.RecordDatabaseHelper;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.model.TransportTask;
import com.dorrorex.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    private ShareTestStorage storage;
    private RecordDbManager db;

    @Before
    public void setUp() throws Exception {
        // Set before anything here reads the application context.
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        storage = new ShareTestStorage();
        db = RecordDbManager.getInstance();
        // the singleton outlives one test's application: bind its helper to this one
        db.dbHelper = new RecordDatabaseHelper();
    }

    @After
    public void tearDown() {
        // Each test's files are deleted, so records from one test leave no files for the next.
        storage.delete();
    }

    private TransportTask record(String name, int direction) throws Exception {
        // A 100-byte file under "UCShare", matching fileSize below.
        File file = ShareTestStorage.write(new File(storage.root, "UCShare"), name, 100);
        TransportTask task = new TransportTask();
        task.fileName = name;
        task.filePath = file.getAbsolutePath();
        task.fileSize = 100;
        task.fileType = 3;
        // direction picks the tab: 0 shows under tab 0 and 1 under tab 1, as the test below
        // checks.
        task.direction = direction;
        task.utdid = "peer-1";
        task.state = 0;
        db.saveRecord(task);
        return task;
    }

    private static ListView tabList(RecordActivity activity, int tab) throws InterruptedException {
        ViewPager pager = activity.findViewById(R.id.ke);
        // The fragment the pager holds for this tab.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
        ListView list = page.getView().findViewById(R.id.hi);
        // Waits up to 100 × 20 ms = 2 s for rows beyond the headers, running main-looper work on
        // each pass. If none come, the list is returned anyway and the counts below fail.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == list.getHeaderViewsCount(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    /** The list's own adapter counts its header rows, as the fragment's listeners do. */
    private static Object item(ListView list, int position) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(position);
    }

    /** The first TextView under root showing text, or null. */
    public static View findText(View root, String text) {
        // Depth-first in child order, so the first match in that order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Received and sent records show in their tabs; a long press deletes one record. */
    @Test
    public void listsBothTabsAndDeletesARecord() throws Exception {
        record("got.txt", 0);
        record("gave.txt", 1);
        // Lets the saves finish before the activity loads its records.
        drain();
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();

        ListView received = tabList(activity, 0);
        // The adapter's count includes header rows, so they are subtracted.
        assertEquals(1, received.getAdapter().getCount() - received.getHeaderViewsCount());
        // Position 1 is the first record after the header row.
        assertEquals("got.txt", ((TransportTask) item(received, 1)).fileName);
        ListView sent = tabList(activity, 1);
        assertEquals(1, sent.getAdapter().getCount() - sent.getHeaderViewsCount());
        assertEquals("gave.txt", ((TransportTask) item(sent, 1)).fileName);

        // a long press on the header row opens nothing
        assertFalse(received.getOnItemLongClickListener().onItemLongClick(received, received.getAdapter().getView(0, null, received), 0, 0));
        View row = received.getAdapter().getView(1, null, received);
        received.getOnItemLongClickListener().onItemLongClick(received, row, 1, 1);
        Dialog options = ShadowDialog.getLatestDialog();
        // Picks the option labelled R.string.c5 in the options dialog, which opens the confirm
        // overlay.
        findText(options.getWindow().getDecorView(), activity.getString(R.string.c5)).performClick();
        // the confirm overlay: its right button deletes
        activity.getWindow().getDecorView().findViewById(R.id.ae).performClick();
        // Lets the delete finish, then runs the main-looper work that refreshes the list.
        drain();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, received.getAdapter().getCount() - received.getHeaderViewsCount());
        // Only the received record is gone; the sent one remains.
        assertEquals(0, db.getRecordsByType(0).size());
        assertEquals(1, db.getRecordsByType(1).size());
    }
}
