package com.ai.vshare.home.share.loader;

import com.ai.vshare.events.listener.ResultCallback;

import java.util.ArrayList;

/**
 * Appends scan results to the cache and marks it loaded. A null result changes nothing.
 */
public final class AppListCache$1 implements ResultCallback {
    final AppListCache cache;

    public AppListCache$1(AppListCache appListCache) {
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
