/*
 * Connects a data loader to a share list screen. Requests go to the DataLoader with this object as
 * the callback, and results come back through onLoaded or onError. Those callbacks repost to a
 * main-looper Handler before they call the view, so a loader may report from any thread.
 * Subclasses pick the request by overriding loadDefault, and pick whether empty results show the
 * built-in empty sequence by overriding skipsEmptyCheck.
 */
package com.ai.vshare.home.share.presenter;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.home.share.loader.DataLoader;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.model.TransportFileBean;

import java.util.ArrayList;

public class BasePresenter<T extends TransportFileBean> implements ShareContract.ShareView<T>,
        DataLoader.LoadCallback<T> {
    protected ShareContract.ShareCallback view;
    protected DataLoader model;

    protected Handler handler;
    /**
     * Kind code passed by each subclass constructor (6 path, 5 photo, 2 type); getItemCount
     * returns it unchanged.
     */
    int type;


    public BasePresenter(ShareContract.ShareCallback shareCallback, DataLoader dataLoader, int type) {
        view = shareCallback;
        model = dataLoader;
        handler = new Handler(Looper.getMainLooper());
        this.type = type;
    }

    @Override
    public void handleIntent(Intent intent) {
        model.load(this, intent);
    }

    @Override
    public final void updateSelection(SelectView selectView, ImageView iv, boolean isChecked, T item) {
        view.onItemSelected(selectView, iv, isChecked, item);
    }

    @Override
    public final void loadImage(ImageView imageView, String path) {
        view.displayThumbnail(imageView, path);
    }


    @Override
    public final void onLoaded(final ArrayList<T> items, final Intent intent) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // A null or empty list takes this branch only when the subclass keeps the default
                // check; with skipsEmptyCheck true, an empty list reaches onItemsLoaded and the
                // view decides.
                if (!skipsEmptyCheck() && (items == null || items.size() == 0)) {
                    view.onLoadStart();
                    view.onSelectionCleared();
                    view.onDataChanged();
                    view.showEmptyView();

                } else {
                    view.onRefreshEnd();
                    view.onLoadStart();
                    view.hideEmptyView();
                    view.onDataChanged();
                    view.onItemsLoaded(items, intent);
                }
            }
        });
    }

    @Override
    public final void onError() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                view.onScrollEnd();
                view.onLoadStart();
                view.onSelectionCleared();
            }
        });
    }

    @Override
    public final void refresh() {
        view.onRefreshStart();
        view.onSelectionCleared();
        view.onDataChanged();
        // Clears the selection and notifies the view before reloading, so stale checked items are
        // gone before new data arrives.
        loadDefault();
    }

    protected void loadDefault() {
        model.load(this, null);
    }

    @Override
    public void showEmpty() {
        // Lazily builds one shared reload task with double-checked locking on the volatile field,
        // so concurrent callers post the same instance.
        if (updateTask == null) {
            synchronized (this) {
                if (updateTask == null) {
                    updateTask = new UpdateRunnable();
                }
            }
        }
        // Removing before posting debounces: three calls 200 ms apart leave only the last post,
        // giving one load 500 ms after the final call.
        handler.removeCallbacks(updateTask);
        handler.postDelayed(updateTask, 500);
    }

    @Override
    public final void onAction() {
        loadDefault();
    }

    @Override
    public final int getItemCount() {
        return type;
    }

    protected boolean skipsEmptyCheck() {
        return false;
    }


    protected volatile Runnable updateTask;

    @Override
    public final void showFileItem(T items) {
        view.onItemClicked(items);
    }

    /**
     * Delayed reload task; built without an intent it loads with null, otherwise it repeats the
     * given request.
     */
    public final class UpdateRunnable implements Runnable {
        private Intent intent;

        public UpdateRunnable() {
        }

        public UpdateRunnable(Intent intent) {
            this.intent = intent;
        }

        @Override
        public final void run() {
            String message = type + ": onBackgroundUpdate...";

            model.load(BasePresenter.this, intent);
        }
    }
}
