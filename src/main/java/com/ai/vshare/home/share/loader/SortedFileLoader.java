/*
 * Lists the files under the configured rootPath on a background thread, drops .tmp files, sorts
 * the rest newest first and hands the list to the callback from that thread.
 */
package com.ai.vshare.home.share.loader;

import android.content.Intent;

import com.dorrorex.SwofManager;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.util.PathUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Loads files from storage, sorted by modified time.
 * <p>
 * Items are delivered on the background thread that loaded them.
 * Temporary (.tmp) files of downloads are filtered out.
 */
public final class SortedFileLoader implements DataLoader<TransportFileBean> {
    /**
     * Orders by timestamp descending, so a file with timestamp 900 comes before one with 400.
     * Equal timestamps compare as 0, and a null item sorts after any non-null one.
     */
    Comparator<TransportFileBean> comparator = new Comparator<TransportFileBean>() {
        @Override
        public final int compare(TransportFileBean o1, TransportFileBean o2) {
            TransportFileBean obj1 = o1;
            TransportFileBean obj2 = o2;
            if (obj1 == null && obj2 == null) {
                return 0;
            }
            if (obj1 != null || obj2 == null) {
                if (obj1 != null && obj2 == null) {
                    return -1;
                }
                if (obj1.timestamp > obj2.timestamp) {
                    return -1;
                }
                if (obj1.timestamp == obj2.timestamp) {
                    return 0;
                }
            }
            return 1;
        }
    };

    @Override
    public final void load(final LoadCallback<TransportFileBean> callback, final Intent intent) {
        // rootPath is read when load is called, on the caller's thread, so a later config change
        // affects only later loads.
        final String path = SwofManager.getInstance().getConfig().rootPath;

        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public final void run() {
                ArrayList<TransportFileBean> values = PathUtil.getFileList(path, true, true, false);
                if (values == null) {
                    // A null file list is passed on as null rather than turned into onError.
                    callback.onLoaded(null, intent);
                } else {
                    ArrayList<TransportFileBean> result = new ArrayList<>();
                    for (TransportFileBean item : values) {
                        // The .tmp files of downloads are dropped.
                        if (!item.filePath.endsWith(".tmp")) {
                            result.add(item);
                        }
                    }
                    Collections.sort(result, comparator);
                    callback.onLoaded(result, intent);
                }
            }
        });
    }
}
