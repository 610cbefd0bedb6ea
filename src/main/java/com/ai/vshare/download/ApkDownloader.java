/*
 * Watches one DownloadManager download and opens the finished file with the package installer. A
 * click on that download's notification removes the download instead. register() stores the
 * application context and the download id, then installs a DownloadReceiver that points back at
 * this object; unregister() detaches the receiver. The receiver reads the shared downloadId field
 * to pick out its broadcast. It looks up the local file on a background thread and starts an
 * ACTION_VIEW activity for that file.
 */
package com.ai.vshare.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.ai.vshare.VShareApplication;
import com.dorrorex.image.ThreadUtils;
import com.common.Releasable;

import java.io.File;

public final class ApkDownloader
        implements Releasable {

    /**
     * Set by register() to the downloader that registered a receiver most recently.
     */
    public static ApkDownloader current;

    Context context;

    DownloadReceiver receiver;

    boolean registered = false;

    /**
     * Stays -1 until register() stores an id; the receiver ignores completion broadcasts that
     * carry any other id.
     */
    long downloadId = -1;

    public static final class Holder {
        /**
         * Created when Holder is first loaded; the private constructor keeps other classes from
         * making more instances.
         */
        public static final ApkDownloader instance = new ApkDownloader();
    }

    private ApkDownloader() {
    }

    /**
     * Follows a download enqueued with DownloadManager: when it completes, the APK is opened for
     * install. The receiver stays registered until unregister().
     */
    public final void register(Context ctx, long id) {
        // Detaches any earlier receiver, so a second register() call replaces the previous
        // receiver instead of adding another.
        unregister();
        // The application context outlives the caller's activity, so the receiver can stay
        // registered after that activity finishes.
        context = ctx.getApplicationContext();
        downloadId = id;
        receiver = new DownloadReceiver();
        receiver.owner = this;
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the receiver is registered with an explicit exported flag, so broadcasts
            // sent by other processes, such as the download service, can reach it.
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        registered = true;
        current = this;
    }

    @Override
    public final void unregister() {
        // context is null before register() and after an earlier unregister(), so calling it again
        // does nothing.
        if (context != null) {
            if (registered && receiver != null) {
                try {
                    // A failure here, such as a receiver that is no longer registered, is ignored
                    // so that context is still cleared.
                    context.unregisterReceiver(receiver);
                } catch (Exception e) {
                }
            }
            context = null;
        }
    }

    private final class DownloadReceiver extends BroadcastReceiver {
        /**
         * The downloader whose downloadId this receiver compares against; register() sets it right
         * after construction.
         */
        ApkDownloader owner;

        @Override
        public final void onReceive(Context ctx, Intent intent) {
            // Completion of the matching download opens the installer; a click on the download's
            // notification removes that download from DownloadManager.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // A broadcast without the extra reads as 0.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (owner.downloadId == downloadId) {
                    // The DownloadManager query is a content-provider lookup, so it runs off the
                    // main thread that onReceive is called on.
                    ThreadUtils.runInBackground(new Runnable() {
                        @Override
                        public final void run() {
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(owner.downloadId);
                            DownloadManager manager =
                                    (DownloadManager) ctx.getSystemService(ctx.DOWNLOAD_SERVICE);
                            Cursor cursor = manager.query(query);
                            if (cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex("local_uri");
                                String path = null;
                                if (Build.VERSION.SDK_INT > 23) {
                                    String fileUri = cursor.getString(columnIndex);
                                    if (fileUri != null) {
                                        Uri fileUrl = Uri.parse(fileUri);
                                        path = fileUrl.getPath();
                                    }
                                } else {
                                    path = cursor.getString(
                                            cursor.getColumnIndex("local_filename")
                                    );
                                }
                                if (path != null) {
                                    File file = new File(path);
                                    Intent intent = new Intent();
                                    // ctx is not an activity, and starting an activity from a
                                    // non-activity context needs a new task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction(Intent.ACTION_VIEW);
                                    if (Build.VERSION.SDK_INT >= 24) {
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.setDataAndType(FileProvider.getUriForFile(
                                                VShareApplication.getAppContext(),
                                                VShareApplication.getAppContext().getPackageName()
                                                        + ".swof_provider", file),
                                                "application/vnd.android.package-archive");
                                    } else {
                                        intent.setDataAndType(Uri.fromFile(file),
                                                "application/vnd.android.package-archive");
                                    }
                                    ctx.startActivity(intent);
                                }
                            }
                        }
                    });
                }

            } else if (android.app.DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent
                    .getAction())) {
                ((DownloadManager) ctx.getSystemService(ctx.DOWNLOAD_SERVICE))
                        .remove(owner.downloadId);
            }
        }
    }
}
