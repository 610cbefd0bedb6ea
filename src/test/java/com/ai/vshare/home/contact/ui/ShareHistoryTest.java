/*
 * Checks the home screen's history tab against the record database. Two peers are saved as met,
 * one of them with a last transfer. The tab must then list both plus one fixed contact, open a
 * session for a tapped peer and delete a long-pressed one. The RecordDbManager singleton is
 * rebound per test and feeds both the tab's adapter and a separate ContactLoader read, which
 * confirms that the deletion reached storage and not only the list. Background loads are waited
 * for by polling, not by a callback.
 */
package com.ai.vshare.home.contact.ui;

import static com.ai.vshare.home.RecordActivityTest.findText;
import static com.dorrorex.database.CoreRecordDbTest.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.HomeActivity;
import com.ai.vshare.home.contact.model.ContactLoader;
import com.ai.vshare.home.contact.model.FileItem;
import com.ai.vshare.home.session.SessionActivity;
import com.ai.vshare.home.share.loader.DataLoader;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.database.RecordDatabaseHelper;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.model.PeerInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShareHistoryTest {
    private RecordDbManager db;

    @Before
    public void setUp() {
        db = RecordDbManager.getInstance();
        // the singleton outlives one test's application: bind its helper to this one
        db.dbHelper = new RecordDatabaseHelper();
    }

    /**
     * Stores a peer as connected under the given id; list rows, session extras and loader results
     * are all matched by that id.
     */
    private void meet(String id, String name) {
        PeerInfo peer = new PeerInfo();
        peer.utdid = id;
        peer.name = name;
        db.saveConnect(peer);
    }

    /**
     * Reads contacts straight from ContactLoader, independent of the on-screen adapter. Both
     * callbacks count the latch down, so an error returns an empty list instead of hanging. The
     * assertion fails only if neither callback arrives within 10 s.
     */
    private List<String> storedContacts() throws InterruptedException {
        final List<String> ids = new ArrayList<>();
        final CountDownLatch latch = new CountDownLatch(1);
        new ContactLoader().load(new DataLoader.LoadCallback<FileItem>() {
            @Override
            public void onLoaded(ArrayList<FileItem> result, Intent intent) {
                for (FileItem item : result) {
                    ids.add(item.id);
                }
                latch.countDown();
            }

            @Override
            public void onError() {
                latch.countDown();
            }
        }, null);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        return ids;
    }

    /** The history tab lists the phones met and the feedback contact; a tap opens a session; a long press deletes one. */
    @Test
    public void historyTabListsPeersAndDeletesOne() throws Exception {
        meet("peer-a", "Alice");
        meet("peer-b", "Bob");
        // the last transfer with Alice: a video
        com.dorrorex.model.TransportTask clip = new com.dorrorex.model.TransportTask();
        clip.fileName = "clip";
        clip.fileType = 2;
        clip.utdid = "peer-a";
        db.saveTransferAsync(clip);
        drain();
        // This key and value are what the terms screen stores on agreement, so the home screen
        // starts as it does after a finished first run. Storage is granted before the activity is
        // built.
        PrefsHelper.putString("firstIn", "hasIntalled");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((LinearLayout) home.findViewById(R.id.ch)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ContactListFragment history = (ContactListFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_tab_0");
        ListView list = history.getView().findViewById(R.id.cg);
        // Polls up to 100 rounds of about 20 ms, roughly 2 s, until three rows appear. Each round
        // drains, lets background work run, then idles the main looper so posted results reach the
        // adapter. If the count never reaches 3, the assertions below fail.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 3; i++) {
            drain();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((FileItem) list.getAdapter().getItem(i)).id);
        }
        // Together these pin the list to exactly the three ids: three distinct required ids in a
        // list of size 3 leave no room for extras or duplicates.
        assertTrue(shown.containsAll(java.util.Arrays.asList("peer-a", "peer-b", "UCShare_Service")));
        assertEquals(3, shown.size());

        int alice = shown.indexOf("peer-a");
        // The row is built from the adapter at the peer's own position, because the list order is
        // not assumed.
        View row = list.getAdapter().getView(alice, null, list);
        // The subtitle joins a resource string with the file name of the transfer saved above.
        assertEquals(home.getString(R.string.i_) + " clip", ((TextView) row.findViewById(R.id.jr)).getText().toString());
        list.performItemClick(row, alice, alice);
        Intent session = shadowOf(home).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), session.getComponent().getClassName());
        assertEquals("peer-a", session.getStringExtra("id"));

        // Deletion takes a long press, then the matching option in the dialog, then a click on a
        // view in the home window; the result is checked only after drain and idle.
        list.getOnItemLongClickListener().onItemLongClick(list, row, alice, alice);
        Dialog options = ShadowDialog.getLatestDialog();
        findText(options.getWindow().getDecorView(), home.getString(R.string.c5)).performClick();
        home.getWindow().getDecorView().findViewById(R.id.ae).performClick();
        drain();
        shadowOf(Looper.getMainLooper()).idle();

        // The count goes from 3 to 2, and the loader read confirms that the removal is stored, not
        // just hidden from the list.
        assertEquals(2, list.getAdapter().getCount());
        List<String> stored = storedContacts();
        assertTrue(stored.contains("peer-b"));
        assertTrue(!stored.contains("peer-a"));
    }
}
