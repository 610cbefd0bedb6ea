package com.ai.vshare.home.share.loader;

import com.dorrorex.model.FileInfoBean;

import java.util.ArrayList;

/**
 * Lightweight cache for app scan results.
 */
public class AppListCache {
    /**
     * This list is shared and mutable. Writers synchronize on AppListCache.class.
     */
    public ArrayList<FileInfoBean> apps = new ArrayList<>();
    /**
     * volatile so that a background writer's loaded flag is seen by the main thread's check.
     */
    public volatile boolean loaded = false;

    public static AppListCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final class InstanceHolder {
        public static AppListCache INSTANCE = new AppListCache();
    }
}
