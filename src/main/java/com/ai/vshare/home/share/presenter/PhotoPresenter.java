/*
 * Loads photo items keyed by an integer photo key, and remembers the last requested key so that
 * delayed background reloads repeat it.
 */
package com.ai.vshare.home.share.presenter;

import android.content.Intent;

import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.home.share.loader.DataLoader;
import com.dorrorex.model.TransportTask;

public final class PhotoPresenter extends BasePresenter<TransportTask> {
    private Intent intent;

    public PhotoPresenter(ShareContract.ShareCallback shareCallback, DataLoader dataLoader) {
        super(shareCallback, dataLoader, 5);
    }


    public final void sendPhotoKey(int photoKey) {
        Intent intent = new Intent();
        intent.putExtra("photoKey", photoKey);
        model.load(this, intent);
        // Stored after the load is issued, so showEmpty can replay this same key later.
        this.intent = intent;
    }

    @Override
    protected final void loadDefault() {
        Intent intent = new Intent();
        intent.putExtra("photoKey", 2);
        model.load(this, intent);
    }

    @Override
    protected final boolean skipsEmptyCheck() {
        return true;
    }

    @Override
    public final void showEmpty() {
        // A new task is built on each call once a key was sent; before any sendPhotoKey the task
        // already in updateTask is reposted.
        if (intent != null) {
            updateTask = new UpdateRunnable(intent);

        }
        handler.removeCallbacks(updateTask);
        handler.postDelayed(updateTask, 500);
    }
}
