/*
 * Exercises SessionActivity for one peer id against the record database. The screen lists only
 * that peer's saved transfers and binds row views by file type and state. It deletes a record
 * through the long-press menu and the overlay confirm, handles a link whose peer is not yet known,
 * and routes resume and re-request clicks according to the linked peer. save writes records
 * through RecordDbManager, each with a real temporary file, and openBobsSession polls until the
 * list shows two rows. setUp installs the application context, a new RecordDatabaseHelper and a
 * built ShareConfig. tearDown clears SwofManager's link state, the overlay and LinkedTaskManager's
 * task maps, which are singletons shared by every test.
 */
package com.ai.vshare.home.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.dialog.OverlayTips;
import com.config.ShareConfigBuilder;
import com.dorrorex.SwofManager;
import com.dorrorex.database.RecordDatabaseHelper;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.TransportTask;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

/** Job 7: the session screen lists one peer's transfers from the database, binds each row and switches to the file tabs. */
@RunWith(RobolectricTestRunner.class)
public class TransportSessionActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // The application context is installed first, and then a new RecordDatabaseHelper replaces
        // the manager's helper for each test.
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        RecordDbManager.getInstance().dbHelper = new RecordDatabaseHelper();
        ShareConfigBuilder builder = new ShareConfigBuilder();
        builder.appName = "VShare";
        builder.build(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        SwofManager.getInstance().isConnected = false;
        SwofManager.getInstance().remoteDevice = null;
        OverlayTips.dismiss();
        LinkedTaskManager.getInstance().sendTasks.clear();
        LinkedTaskManager.getInstance().receiveTasks.clear();
    }

    /** Bob's session screen, once its list shows two of his records (or after 4 s). */
    private static SessionActivity openBobsSession() throws InterruptedException {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SessionActivity.class)
                .putExtra("id", "bob").putExtra("name", "Bob");
        SessionActivity activity = Robolectric.buildActivity(SessionActivity.class, start).setup().get();
        ListView list = activity.findViewById(R.id.gd);
        // Up to 400 rounds of looper draining with a 10 ms sleep, about 4 s, stopping once the
        // adapter exists and has at least 2 rows; it returns even if that never happens, and the
        // callers' asserts catch it.
        for (int i = 0; i < 400 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    @Test
    public void listsThePeersTransfersAndSwitchesToTheFileTabs() throws Exception {
        // Two records for the session's peer and one for another peer; the list must show only the
        // first two, matched by name.
        save(1, "photo", 0, "bob");
        save(2, "notes", 1, "bob");
        save(3, "other", 0, "carol");
        PeerInfo bob = new PeerInfo();
        bob.utdid = "bob";
        bob.name = "Bob";
        // The peer is linked before the screen opens, and the switch-tab receiver is registered
        // before that, so no broadcast is missed.
        SwofManager.getInstance().remoteDevice = bob;
        SwofManager.getInstance().isConnected = true;
        List<Intent> switched = switchTabRequests();

        SessionActivity activity = openBobsSession();
        ListView list = activity.findViewById(R.id.gd);
        assertEquals(2, list.getAdapter().getCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            names.add(((TransportTask) list.getAdapter().getItem(i)).fileName);
        }
        assertTrue(names.toString(), names.contains("photo") && names.contains("notes"));

        // The click must broadcast exactly one switch-tab request with "tab_index" 1 and finish
        // the activity.
        activity.findViewById(R.id.gf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, switched.size());
        assertEquals(1, switched.get(0).getIntExtra("tab_index", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingAnItemRemovesItsRecord() throws Exception {
        save(1, "photo", 0, "bob");
        save(2, "notes", 1, "bob");
        SessionActivity activity = openBobsSession();
        ListView list = activity.findViewById(R.id.gd);
        // Row order is not assumed: the photo's position is found from the adapter item.
        int row = "photo".equals(((TransportTask) list.getAdapter().getItem(0)).fileName) ? 0 : 1;

        // long-press the item, choose the menu's delete, confirm in the overlay
        list.getAdapter().getView(row, null, list).findViewById(R.id.bc).performLongClick();
        // findOption searches the options dialog's view tree for the entry whose tag id is 2.
        View delete = findOption(activity.optionsDialog.getWindow().getDecorView(), 2);
        delete.performClick();
        activity.findViewById(R.id.ae).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The row disappears from the list right after the idle. The database delete is polled
        // without draining the looper, for up to 200 rounds of 10 ms, until one record is left.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("notes", ((TransportTask) list.getAdapter().getItem(0)).fileName);
        for (int i = 0; i < 200 && RecordDbManager.getInstance().getTransfersByUid("bob").size() > 1; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, RecordDbManager.getInstance().getTransfersByUid("bob").size());
    }

    @Test
    public void aFinishedPhotoRowShowsItsNameAndPictureWithoutTransferControls() throws Exception {
        new com.ai.vshare.image.ImageLoader(RuntimeEnvironment.getApplication()); // as HomeActivity sets it up
        File jpg = tmp.newFile("photo.jpg");
        // A real 40×30 JPEG gives the thumbnail loader an image it can decode.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        TransportTask photo = new TransportTask();
        photo.id = 1;
        photo.fileName = "photo";
        photo.filePath = jpg.getPath();
        photo.fileType = 5;
        photo.utdid = "bob";
        photo.state = 0;
        // Timestamp 1 against the notes record's 2; the row checks below expect the photo at
        // position 0.
        photo.timestamp = 1;
        RecordDbManager.getInstance().saveTransfer(photo);
        save(2, "notes", 0, "bob");
        ListView list = openBobsSession().findViewById(R.id.gd);

        View row = list.getAdapter().getView(0, null, list);
        ImageView thumb = row.findViewById(R.id.c2);
        // The thumbnail arrives asynchronously, so it is polled for up to 400 rounds of 10 ms.
        for (int i = 0; i < 400 && thumb.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(thumb.getDrawable());
        assertEquals("photo", ((TextView) row.findViewById(R.id.c6)).getText().toString());
        // For the finished photo row, view ap is INVISIBLE while fa and fy are GONE; the notes row
        // instead shows view c8.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ap).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.fa).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.fy).getVisibility());
        View doc = list.getAdapter().getView(1, null, list);
        assertEquals("notes", ((TextView) doc.findViewById(R.id.c6)).getText().toString());
        assertEquals(View.VISIBLE, doc.findViewById(R.id.c8).getVisibility());
    }

    @Test
    public void aLinkWhosePeerIsNotKnownYetCountsAsThisPeersLink() throws Exception {
        save(1, "photo", 0, "bob");
        save(2, "notes", 1, "bob");
        List<Intent> switched = switchTabRequests();
        SessionActivity activity = openBobsSession();

        // the link comes up before its peer is known; the offline bar's link button asks first
        SwofManager.getInstance().isConnected = true;
        activity.findViewById(R.id.ak).performClick();
        // The prompt must be string ay formatted with an empty first argument and the peer's
        // display name.
        assertEquals(activity.getString(R.string.ay, "", "Bob"),
                ((TextView) activity.findViewById(R.id.iw)).getText().toString());
        activity.findViewById(R.id.ab).performClick();

        // the screen hears of the link (still with no known peer) and offers the send button
        SwofManager.getInstance().onDeviceStatus(true, "bob", new HashMap<String, PeerInfo>());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gf).getVisibility());
        activity.findViewById(R.id.gf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, switched.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumingAFailedReceivedRowResumesTheManagersReceiveTask() throws Exception {
        // The first record is stored with state 1, and a live receive task with the same id and
        // peer is put in the manager so that the row's resume view can reach it.
        save(1, "movie", 0, "bob", 1);
        save(2, "notes", 1, "bob");
        ListView list = openBobsSession().findViewById(R.id.gd); // offline: the rows are the stored records
        PeerInfo bob = new PeerInfo();
        bob.utdid = "bob";
        bob.features = 2; // takes files over 4 GB, so it can resume
        bob.ip = "127.0.0.1";
        bob.serverPort = 1;
        SwofManager.getInstance().remoteDevice = bob;
        SwofManager.getInstance().isConnected = true;
        TransportTask live = new TransportTask();
        live.id = 1;
        live.utdid = "bob";
        LinkedTaskManager.getInstance().receiveTasks.put(1, live);

        // The resume view fy must be visible on that row, and clicking it must set the live task's
        // resumeState to 1.
        View resume = list.getAdapter().getView(0, null, list).findViewById(R.id.fy);
        assertEquals(View.VISIBLE, resume.getVisibility());
        resume.performClick();
        assertEquals(1, live.resumeState);
    }

    @Test
    public void reRequestingAHistoryRowFromAPeerWithoutTheFeatureOnlySaysSo() throws Exception {
        PeerInfo carol = new PeerInfo(); // an older app: no feature flags
        carol.utdid = "carol";
        SwofManager.getInstance().remoteDevice = carol;
        SwofManager.getInstance().isConnected = true;
        // The first record is stored with state 2 while the link is to a different peer id; its
        // view ap must be visible, and a click must only show toast text bj.
        save(1, "movie", 0, "bob", 2);
        save(2, "notes", 1, "bob");
        ListView list = openBobsSession().findViewById(R.id.gd); // linked to Carol: Bob's rows stay out of the manager

        View again = list.getAdapter().getView(0, null, list).findViewById(R.id.ap);
        assertEquals(View.VISIBLE, again.getVisibility());
        again.performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bj), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aThumbnailLookupWithAnUnderscoreAfterTheLastDotFindsNothing() {
        // reached from LinkedTaskManager.onItemResult when a receive fails, not from a session row
        TransportTask task = new TransportTask();
        // The last dot is inside the folder name ".hidden_dir", so the text after it is
        // "hidden_dir/file_name", and the lookup must return null.
        task.filePath = "/x/.hidden_dir/file_name";
        assertNull(CommonUtils.loadFileThumbnail(task));
    }

    /** The "action_switch_tab" requests the home screen gets from now on. */
    private static List<Intent> switchTabRequests() {
        // LocalBroadcastManager delivers broadcasts through the main looper, so the list fills
        // only after an idle; the tests idle before reading it.
        final List<Intent> switched = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switched.add(intent);
            }
        }, new IntentFilter("action_switch_tab"));
        return switched;
    }

    /**
     * Depth-first search of the view tree for a view whose tag is an OptionItem with the given id;
     * it returns the first match, or null.
     */
    private static View findOption(View v, int id) {
        if (v.getTag() instanceof com.ai.vshare.dialog.OptionDialog.OptionItem
                && ((com.ai.vshare.dialog.OptionDialog.OptionItem) v.getTag()).id == id) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findOption(((android.view.ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void save(int id, String name, int direction, String peer) throws Exception {
        // Shorthand that stores the record with state 0.
        save(id, name, direction, peer, 0);
    }

    private void save(int id, String name, int direction, String peer, int state) throws Exception {
        // TemporaryFolder.newFile fails if the name already exists, so record names must be unique
        // within a test; each record gets an empty name + ".bin" file.
        File f = tmp.newFile(name + ".bin");
        TransportTask task = new TransportTask();
        task.id = id;
        task.fileName = name;
        task.filePath = f.getPath();
        task.direction = direction;
        task.utdid = peer;
        task.state = state;
        // The timestamp equals the id, so records saved with higher ids are newer.
        task.timestamp = id;
        RecordDbManager.getInstance().saveTransfer(task);
    }
}
