/*
 * Holds one process-wide list of scanned app files and a loaded flag. ScanResultAppender adds scan
 * results to the list, and readers copy or replace it while holding the AppListCache class lock.
 */
package com.ai.vshare.home.share.loader;

import com.ai.vshare.events.listener.ResultCallback;
import com.dorrorex.model.FileInfoBean;

import java.util.ArrayList;

/**
 * Lightweight cache for app scan results.
 */
public class AppListCache {
    public ArrayList<FileInfoBean> apps = new ArrayList<>();
    /**
     * volatile, so a flag set on a scan thread is seen by the threads that check it before reading
     * the list.
     */
    public volatile boolean loaded = false;

    /**
     * The holder class creates the instance on the first call, and class initialization makes that
     * creation happen once across threads.
     */
    public static AppListCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final class InstanceHolder {
        public static AppListCache INSTANCE = new AppListCache();
    }

    public static final class ScanResultAppender implements ResultCallback {
        final AppListCache cache;

        public ScanResultAppender(AppListCache appListCache) {
            this.cache = appListCache;
        }

        @Override
        public final void accept(Object obj) {
            ArrayList arrayList = (ArrayList) obj;
            if (arrayList != null) {
                // This appends without clearing, under the class lock that the loader's writer uses.
                synchronized (AppListCache.class) {
                    this.cache.apps.addAll(arrayList);
                }
                this.cache.loaded = true;
            }
        }
    }
}
