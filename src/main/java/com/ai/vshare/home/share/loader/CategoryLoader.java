/*
 * Queries media of one category through MediaQuery on a background thread and posts the list to
 * the callback on the main thread.
 */
package com.ai.vshare.home.share.loader;

import android.content.Intent;

import com.dorrorex.model.TransportFileBean;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.MediaQuery;

import java.util.ArrayList;

/**
 * loading files by media category.
 * <p>
 * Results are delivered on the main thread.
 */
public final class CategoryLoader implements DataLoader<TransportFileBean> {
    /**
     * Category code fixed at construction and passed to every queryMedia call.
     */
    int category;

    public CategoryLoader(int category) {
        this.category = category;
    }

    @Override
    public final void load(final LoadCallback<TransportFileBean> callback, final Intent intent) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public final void run() {
                try {
                    final ArrayList<TransportFileBean> result = MediaQuery.queryMedia(
                            AppContextHolder.context, category);

                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(result, intent);
                        }
                    });

                } catch (Exception e) {
                    // A failed query is reported by onError on the background thread, and onLoaded
                    // is not called.
                    callback.onError();
                }
            }
        });
    }
}
