/*
 * Lists a directory named by the Intent's "path" extra through PathUtil.getFileList on a
 * background thread and passes the list straight to the callback from that thread.
 */
package com.ai.vshare.home.share.loader;

import android.content.Intent;

import com.dorrorex.model.TransportFileBean;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.util.PathUtil;

import java.util.ArrayList;

/**
 * loading a file list from a specific directory path.
 * <p>
 * Results are delivered on the background thread that loaded them.
 */
public final class PathFileLoader implements DataLoader<TransportFileBean> {

    @Override
    public final void load(final LoadCallback<TransportFileBean> callback,
                           final Intent intent) {
        // Without an Intent nothing is loaded, and neither callback method is called.
        if (intent != null) {
            final String path = intent.getStringExtra("path");
            // Both flags default to false when the extras are absent, and the second getFileList
            // argument is fixed at false.
            final boolean requestCount = intent.getBooleanExtra("requestCount", false);
            final boolean ingoreHideFiles = intent.getBooleanExtra("ingoreHideFiles", false);
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public final void run() {
                    ArrayList<TransportFileBean> result =
                            PathUtil.getFileList(path, false, ingoreHideFiles, requestCount);
                    callback.onLoaded(result, intent);
                }
            });
        }
    }
}
