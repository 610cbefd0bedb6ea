/*
 * Loads app lists by type code and keeps the most recent request intent, so refreshes, delayed
 * reloads and handleIntent all repeat the current tab's query.
 */
package com.ai.vshare.home.share.presenter;

import android.content.Intent;

import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.home.share.loader.DataLoader;
import com.ai.vshare.home.share.views.ShareFragment;
import com.dorrorex.model.TransportTask;

public final class TypePresenter extends BasePresenter<TransportTask> {
    private Intent intent;

    public TypePresenter(ShareContract.ShareCallback shareCallback, DataLoader dataLoader) {
        super(shareCallback, dataLoader, 2);
    }

    public final void sendType(int type) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        model.load(this, intent);
        this.intent = intent;
    }

    @Override
    protected final void loadDefault() {
        Intent intent = new Intent();
        intent.putExtra("type", ShareFragment.TYPE_INSTALL);
        model.load(this, intent);
        this.intent = intent;
    }

    @Override
    protected final boolean skipsEmptyCheck() {
        return true;
    }

    @Override
    public final void showEmpty() {
        // Same 500 ms debounce as the base, but replaying the last type intent.
        if (intent != null) {
            updateTask = new UpdateRunnable(intent);

        }
        handler.removeCallbacks(updateTask);
        handler.postDelayed(updateTask, 500);
    }

    @Override
    public final void handleIntent(Intent intent) {
        model.load(this, this.intent);
    }
}
