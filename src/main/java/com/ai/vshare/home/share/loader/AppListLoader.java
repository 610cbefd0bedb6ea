/*
 * Produces the app list for the share screen according to the Intent's "type" extra. For
 * TYPE_DOWNLOAD it scans files via UiHelper.scanFiles and refreshes AppListCache with the result;
 * for any other type it lists installed non-system packages from PackageManager. Results go
 * through deliverApps, which posts the callback to the main thread. A TYPE_DOWNLOAD request with a
 * loaded cache gets the cached copy first, and the fresh scan still follows.
 */
package com.ai.vshare.home.share.loader;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ai.vshare.home.share.views.ShareFragment;
import com.ai.vshare.util.UiHelper;
import com.dorrorex.model.FileInfoBean;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads app list — either from the AppListCache or scans device
 * for installed apps / APK files.
 */
public final class AppListLoader implements DataLoader<FileInfoBean> {

    @Override
    public final void load(final LoadCallback<FileInfoBean> callback, final Intent intent) {
        // If cached list already loaded, deliver immediately
        if (intent.getIntExtra("type", ShareFragment.TYPE_INSTALL) == ShareFragment.TYPE_DOWNLOAD &&
                AppListCache.getInstance().loaded) {
            // The cache list is shared and is later cleared and refilled under a lock, so a
            // copy taken under that lock is delivered.
            ArrayList<FileInfoBean> snapshot;
            synchronized (AppListCache.class) {
                snapshot = new ArrayList<>(AppListCache.getInstance().apps);
            }
            deliverApps(snapshot, callback, intent);
        }

        ThreadUtils.runInBackground(new Runnable() {
            public final void run() {
                try {
                    int type = intent.getIntExtra("type", ShareFragment.TYPE_INSTALL);
                    ArrayList<FileInfoBean> result = new ArrayList<>();

                    if (type == ShareFragment.TYPE_DOWNLOAD) {
                        // Scan for files and refresh the cache
                        UiHelper.scanFiles((result1)-> {
                            ArrayList<FileInfoBean> values = (ArrayList<FileInfoBean>) result1;
                            AppListCache cache = AppListCache.getInstance();

                            // A null scan result leaves the cache untouched but is still delivered
                            // as a null list.
                            if (values != null) {
                                synchronized (AppListCache.class) {
                                    cache.apps.clear();
                                    cache.apps.addAll(values);
                                }
                            }
                            deliverApps(values, callback, intent);
                        });
                    } else {
                        // List the installed non-system apps via PackageManager
                        ArrayList<FileInfoBean> apps = new ArrayList<>();
                        PackageManager pm = AppContextHolder.context.getPackageManager();
                        List<PackageInfo> packages = pm.getInstalledPackages(0);

                        for (PackageInfo pkg : packages) {
                            // FLAG_SYSTEM is one bit of flags, so masking it out keeps only apps
                            // that are not part of the system image.
                            if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                                FileInfoBean info = new FileInfoBean();
                                info.fileName = pkg.applicationInfo.loadLabel(pm).toString();
                                info.filePath = pkg.applicationInfo.sourceDir;
                                // fileSize is the length of the APK file at sourceDir, and
                                // sizeText is that length in formatted form.
                                info.fileSize = new File(info.filePath).length();
                                info.sizeText = FileUtils.formatSize(info.fileSize);
                                // path holds the package name, not a file path. The APK path is in
                                // filePath.
                                info.path = pkg.applicationInfo.packageName;
                                info.fileType = 6;
                                apps.add(info);
                            }
                        }
                        deliverApps(apps, callback, intent);
                    }
                } catch (Exception e) {
                    // Exceptions from the package listing are reported through onError on the
                    // background thread, not through deliverApps.
                    callback.onError();
                }
            }
        });
    }

    /**
     * Every result, including the cached snapshot, reaches onLoaded on the main thread through
     * this method.
     */
    final void deliverApps(final ArrayList<FileInfoBean> list, final LoadCallback<FileInfoBean> callback, final Intent intent) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onLoaded(list, intent);
            }
        });
    }
}
