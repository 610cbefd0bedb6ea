package com.ai.vshare.home.share.loader;

import android.content.Intent;

import java.util.ArrayList;

/**
 * Abstract data loading contract for file lists.
 */
public interface DataLoader<T> {

    /**
     * Each implementation decides which thread calls onLoaded and onError, so callers must not
     * assume the main thread.
     */
    interface LoadCallback<T> {
        void onLoaded(ArrayList<T> result, Intent intent);
        void onError();
    }

    void load(LoadCallback<T> callback, Intent intent);
}
