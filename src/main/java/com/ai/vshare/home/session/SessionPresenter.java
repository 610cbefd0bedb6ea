package com.ai.vshare.home.session;

import com.dorrorex.model.TransportTask;
import com.dorrorex.image.ThreadUtils;

import java.util.ArrayList;

/**
 * Presenter that manages file loading and delivers results to the view.
 */
public final class SessionPresenter implements SessionCallbacks.SelectionCallback,
        SessionFileLoader.ResultCallback {

    SessionCallbacks.ListCallback callback;
    private SessionFileLoader loader;

    /**
     * Creates a presenter with a loader for the given session.
     */
    public SessionPresenter(SessionCallbacks.ListCallback callback, final String sessionId) {
        this.callback = callback;
        this.loader = new SessionFileLoader(this, sessionId);
    }

    /**
     * Delivers loaded items back to the UI on the main thread.
     */
    @Override
    public final void onResult(final ArrayList<TransportTask> items) {
        // With no callback set the loaded items are dropped and nothing is posted to the main
        // thread.
        if (callback != null) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    // Runs on the main thread, because onResult is called from the loader's
                    // background threads.
                    callback.onItemsLoaded(items);
                }
            });
        }
    }

    /**
     * Request an initial load in the background.
     */
    @Override
    public final void onAction() {
        // The first load goes through the thread pool, which deletes stored records with status 5
        // before building the list.
        loader.loadFiles(true, false);
    }

    /**
     * Request a reload without cleaning up the stored records first.
     */
    @Override
    public final void onSelectionChanged(boolean isCurrentFragment) {
        // Only this path honours isCurrentFragment, so it can show the in-memory tasks while
        // another device is connected.
        this.loader.loadFiles(false, isCurrentFragment);
    }
}
