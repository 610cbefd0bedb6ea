/*
 * Checks that ApkDownloader's shared instance, once registered for a DownloadManager id, turns the
 * completion broadcast for that id into an install intent. The test builds phone-like storage in a
 * temporary folder and writes a small file into its public Download folder. It enqueues a request
 * with that file as the destination, registers the instance, and sends the completion broadcast
 * itself. It then pumps the main looper until an activity start appears. It expects an ACTION_VIEW
 * of the package-archive type whose content URI uses the app's FileProvider authority.
 */
package com.ai.vshare.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.dorrorex.util.AppContextHolder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Job 23: a finished APK download is opened for install through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class TransportApkDownloaderTest {
    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // The holder's instance is static and shared by tests, so register is undone after each
        // one.
        ApkDownloader.Holder.instance.unregister();
    }

    @Test
    public void completedDownloadOpensTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.context = app;
        // one shared storage, as on a phone: the public Download folder lies inside it
        File sdcard = tmp.newFolder("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
        // sCache is a private static map, so it is reached by reflection, and null is passed to
        // get because the field is static.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();   // roots of an earlier test's storage
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The temporary storage starts empty, so the Download folder has to be created before the
        // file is written.
        dir.mkdirs();
        File apk = new File(dir, "friend.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{'P', 'K', 3, 4});
        }
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id returned by enqueue is the value that register and the broadcast must share. The
        // download is never awaited, because the file already exists and completion is sent by
        // hand.
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:1/friend.apk"))
                .setDestinationUri(Uri.fromFile(apk)));
        ApkDownloader.Holder.instance.register(app, id);

        // Carries the same id in EXTRA_DOWNLOAD_ID that was passed to register.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Intent install = null;
        // Up to 300 rounds of 10 ms. Each round idles the main looper so posted work runs, then
        // takes the next started activity, and the loop stops once there is one.
        for (int i = 0; i < 300 && install == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(app).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.ai.vshare.swof_provider", install.getData().getAuthority());
        // Only the tail of the path is checked, because the provider maps the file to its own path
        // root.
        assertTrue(install.getData().getPath().endsWith("/friend.apk"));
    }
}
