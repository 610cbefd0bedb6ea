/*
 * Runs the junk-clean screens against real files on the first storage volume that StorageVolumes
 * lists. setUp grants storage permissions, clears the scan results held by JunkDataManager and
 * JunkCache, and empties that volume, so a test sees only the files it writes under cleantest.
 * Scans finish asynchronously, so waitFor polls a condition while idling the main looper. Tests
 * cover the card list of CleanMasterActivity, the per-category JunkDetailActivity,
 * CleanResultActivity, which deletes the selection, and the external-storage permission guide.
 */
package com.ai.vshare.function.clean.view.activity;

import static com.ai.vshare.home.share.views.ShareTestStorage.deleteTree;
import static com.ai.vshare.home.share.views.ShareTestStorage.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Process;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.function.clean.model.CardTypes;
import com.ai.vshare.function.clean.model.JunkCardModel;
import com.dorrorex.junkclean.cache.JunkCache;
import com.dorrorex.junkclean.constant.Categories;
import com.dorrorex.junkclean.manager.JunkDataManager;
import com.dorrorex.junkclean.manager.ScanTaskManager;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.StorageVolumes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Junk clean: scan real folders into cards, pick items, clean them and show the freed size. */
@RunWith(RobolectricTestRunner.class)
public class CleanJunkTest {
    /**
     * The cleantest folder on the first volume, created in setUp and deleted in tearDown.
     */
    private File root;
    /**
     * Set only by makeJunk, so this field and apk are meaningful only in tests that call it.
     */
    private File cacheDir;
    private File apk;

    @Before
    public void setUp() throws IOException {
        // Both storage permissions are granted before any screen or scan starts in every test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Scan results are held in static state that outlives a test, so both stores are cleared
        // to keep items from an earlier test out of the sizes checked here.
        JunkDataManager.clearScanResult();
        JunkCache.getInstance().items.clear();
        // The engine scans the storage volumes the app knows (Robolectric's temporary storage);
        // each test starts from an empty one and puts its junk on it.
        File storage = new File(StorageVolumes.getInstance().paths.get(0));
        // listFiles returns null when the path is not a readable directory, and then there is
        // nothing to delete.
        File[] old = storage.listFiles();
        if (old != null) for (File file : old) deleteTree(file);
        root = new File(storage, "cleantest");
        root.mkdirs();
    }

    @After
    public void tearDown() {
        deleteTree(root);
    }

    /**
     * Writes three cache files of 100, 200 and 300 bytes, 600 in total, and one 1000-byte APK
     * under Download. These give the expected 600 on the cache card, 1000 on the APK card and 1600
     * freed together.
     */
    private void makeJunk() throws IOException {
        cacheDir = new File(root, "SomeApp/cache");
        cacheDir.mkdirs();
        write(new File(cacheDir, "a.tmp"), 100);
        write(new File(cacheDir, "b.tmp"), 200);
        write(new File(cacheDir, "c.tmp"), 300);
        apk = new File(root, "Download/old.apk");
        apk.getParentFile().mkdirs();
        write(apk, 1000);
    }

    /**
     * Polls every 20 ms for up to 10 seconds and idles the main looper each round, so results
     * posted to it are delivered. It fails with "timed out" once the deadline passes. It idles
     * once more after success, so UI updates queued by the last result also run.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Requires both the CACHE and the APK result to be non-null and the scan manager to be idle. A
     * result alone could appear while other categories are still scanning.
     */
    private static final Callable<Boolean> SCANS_DONE = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            return JunkDataManager.getResult(Categories.CACHE) != null && JunkDataManager.getResult(Categories.APK) != null
                    && !ScanTaskManager.getInstance().isScanning();
        }
    };

    /**
     * Returns a freshly built view for the first adapter item that is a JunkCardModel of the given
     * type. It returns null when the list has no such card, which is how absent cards are checked.
     */
    private static View card(CleanMasterActivity activity, int cardType) {
        ListView list = (ListView) activity.findViewById(R.id.cx);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof JunkCardModel && ((JunkCardModel) item).type == cardType) {
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    /**
     * Starts every category except USAGE directly, with no screen involved, and passes null as the
     * second argument. SCANS_DONE waits only on CACHE and APK.
     */
    private static void scanAll() throws Exception {
        for (int category : Categories.ALL) {
            if (category != Categories.USAGE) ScanTaskManager.getInstance().startScan(category, null);
        }
        waitFor(SCANS_DONE);
    }

    /** The scan finds the cache folder's 3 files and the leftover APK and shows their sizes; a card opens its list. */
    @Test
    public void scanShowsJunkSizesOnCards() throws Exception {
        makeJunk();
        // No scan is started here, so waiting on SCANS_DONE right after setup relies on the
        // activity starting the scans itself.
        CleanMasterActivity activity = Robolectric.buildActivity(CleanMasterActivity.class).setup().get();
        waitFor(SCANS_DONE);
        View cacheCard = card(activity, CardTypes.CACHE);
        assertNotNull(cacheCard);
        String cacheText = ((TextView) cacheCard.findViewById(R.id.junk_card_desc)).getText().toString();
        // 100 + 200 + 300 bytes of cache files give 600.
        assertEquals(activity.getString(R.string.junk_card_size, FileUtils.formatSize(600)), cacheText);
        View apkCard = card(activity, CardTypes.APK);
        assertNotNull(apkCard);
        assertEquals(activity.getString(R.string.junk_card_size, FileUtils.formatSize(1000)),
                ((TextView) apkCard.findViewById(R.id.junk_card_desc)).getText().toString());
        // With junk found, hr is gone; the empty-state test expects it visible.
        assertEquals(View.GONE, activity.findViewById(R.id.hr).getVisibility());
        // This test writes a single APK, and the APK card's fs group holds exactly one child.
        assertEquals(1, ((ViewGroup) apkCard.findViewById(R.id.fs)).getChildCount());
        View storage = card(activity, CardTypes.STORAGE);
        // The storage card has as many children as StorageVolumes lists paths.
        assertEquals(StorageVolumes.getInstance().paths.size(), ((ViewGroup) storage).getChildCount());

        cacheCard.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(JunkDetailActivity.class.getName(), next.getComponent().getClassName());
        // The default of -1 makes a missing category extra fail the check.
        assertEquals(Categories.CACHE, next.getIntExtra("category", -1));
    }

    /** With usage access, the recent apps the usage-stats service reports show their cache size. */
    @Test
    public void usageAccessFindsRecentAppsCaches() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Usage access is given as the app-ops mode for this uid and package.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // 400 bytes in the recent app's Android/data cache folder on the first volume, which is
        // outside root, so the finally block removes it.
        File appCache = new File(StorageVolumes.getInstance().paths.get(0), "Android/data/com.example.recent/cache");
        appCache.mkdirs();
        write(new File(appCache, "img.bin"), 400);
        try {
            long now = System.currentTimeMillis();
            // One record for com.example.recent, used a minute ago within the last hour, is what
            // the usage-stats service reports to the scan.
            shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                    UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                            .setPackageName("com.example.recent").setFirstTimeStamp(now - 3600000).setLastTimeStamp(now - 60000)
                            .setLastTimeUsed(now - 60000).setTotalTimeInForeground(60000).build());
            CleanMasterActivity activity = Robolectric.buildActivity(CleanMasterActivity.class).setup().get();
            // Waits on the USAGE result rather than SCANS_DONE, since this test checks only the
            // usage card.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return JunkDataManager.getResult(Categories.USAGE) != null && !ScanTaskManager.getInstance().isScanning();
                }
            });
            View usageCard = card(activity, CardTypes.USAGE);
            assertNotNull(usageCard);
            assertEquals(activity.getString(R.string.junk_card_size, FileUtils.formatSize(400)),
                    ((TextView) usageCard.findViewById(R.id.junk_card_desc)).getText().toString());
            // The item's path is the cache folder itself, not the file inside it.
            assertEquals(appCache.getAbsolutePath(), JunkDataManager.getResult(Categories.USAGE).items.get(0).filePath);
        } finally {
            deleteTree(new File(StorageVolumes.getInstance().paths.get(0), "Android/data/com.example.recent"));
        }
    }

    /** With nothing to clean, the screen's empty state shows and no junk card is left. */
    @Test
    public void nothingToCleanShowsEmptyState() throws Exception {
        // Removes the only junk, so the scan runs over an emptied volume.
        deleteTree(root);
        CleanMasterActivity activity = Robolectric.buildActivity(CleanMasterActivity.class).setup().get();
        waitFor(SCANS_DONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hr).getVisibility());
        assertEquals(null, card(activity, CardTypes.CACHE));
        assertEquals(null, card(activity, CardTypes.APK));
    }

    /** Unselecting an item lowers the selected size; Clean opens the result screen. */
    @Test
    public void detailSelectsItemsAndStartsClean() throws Exception {
        makeJunk();
        // A second APK of 500 bytes makes two APK items: 1000 + 500 = 1500 selected at first.
        write(new File(root, "second.apk"), 500);
        scanAll();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JunkDetailActivity.class).putExtra("category", Categories.APK);
        JunkDetailActivity activity = Robolectric.buildActivity(JunkDetailActivity.class, intent).setup().get();
        TextView total = (TextView) activity.findViewById(R.id.junk_detail_total);
        assertEquals(activity.getString(R.string.junk_detail_total, FileUtils.formatSize(1500)), total.getText().toString());

        ListView list = (ListView) activity.findViewById(R.id.junk_detail_list);
        // The order of items is not fixed here, so the index of the 500-byte item is taken from
        // item 0: index 0 if that item is the 500-byte one, otherwise 1.
        int small = list.getAdapter().getItem(0) != null && ((com.dorrorex.model.TransportFileBean) list.getAdapter().getItem(0)).fileSize == 500 ? 0 : 1;
        // Clicking the built view unselects the item, so the total drops from 1500 to 1000.
        list.getAdapter().getView(small, null, list).performClick();
        assertEquals(activity.getString(R.string.junk_detail_total, FileUtils.formatSize(1000)), total.getText().toString());
        // The selected total still includes the 600 cache bytes from scanAll; 1600 - 600 = 1000 is
        // the APK share.
        assertEquals(1000, JunkDataManager.getTotalSelectedSize() - 600);

        activity.findViewById(R.id.junk_detail_clean).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CleanResultActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The result screen deletes the selected junk from disk and shows the size freed. */
    @Test
    public void resultDeletesJunkAndShowsFreedSize() throws Exception {
        makeJunk();
        scanAll();
        final CleanResultActivity activity = Robolectric.buildActivity(CleanResultActivity.class).setup().get();
        // Advances the main looper's clock by two seconds, so work posted with a delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final TextView status = (TextView) activity.findViewById(R.id.c4);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the c4 text equals the nq string, which the checks below take as the
                // end of cleaning.
                return activity.getString(R.string.nq).contentEquals(status.getText());
            }
        });
        assertFalse(apk.exists());
        // The cache folder is emptied but kept: its files are deleted while the directory stays.
        assertTrue(cacheDir.exists());
        assertEquals(0, cacheDir.list().length);
        // 600 cache bytes + 1000 APK bytes = 1600 freed.
        assertEquals(FileUtils.formatSize(1600), ((TextView) activity.findViewById(R.id.mp)).getText().toString());
        // After cleaning, the selected size is back to 0.
        assertEquals(0, JunkDataManager.getTotalSelectedSize());
    }

    /** The guide asks for a storage tree and keeps the grant for the volume. */
    @Test
    public void guideAsksForStorageTree() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtSdcardPermissionGuideActivity.class).putExtra("path", root.getAbsolutePath());
        ExtSdcardPermissionGuideActivity activity = Robolectric.buildActivity(ExtSdcardPermissionGuideActivity.class, intent).setup().get();
        activity.findViewById(R.id.m_).performClick();
        // The click must start an activity for a result, and its intent is checked for the tree
        // action.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
        // Delivers a chosen tree URI as if the picker had returned OK.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A")));
        assertTrue(activity.isFinishing());
        // The grant is stored in the ext_sdcard_access preferences, keyed by the path passed in
        // the intent.
        assertEquals("content://com.android.externalstorage.documents/tree/1234-5678%3A",
                activity.getSharedPreferences("ext_sdcard_access", 0).getString(root.getAbsolutePath(), null));
    }
}
