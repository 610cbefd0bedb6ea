package com.ai.vshare.function.clean.presenter;

import com.ai.vshare.function.clean.view.contract.CleanResultView;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.junkclean.event.JunkCleanEventManager;
import com.dorrorex.junkclean.event.JunkCleanListener;
import com.dorrorex.junkclean.manager.JunkDataManager;
import com.dorrorex.model.TransportFileBean;

/**
 * Cleans the selected junk (through CleanTask, on the thread pool) and shows its
 * progress on CleanResultActivity. No anonymous classes here: CleanTask is a class of
 * its own.
 */
public final class CleanResultPresenter implements JunkCleanListener {
    final CleanResultView view;
    private long remaining;

    public CleanResultPresenter(CleanResultView view) {
        this.view = view;
        JunkCleanEventManager.register(this);
    }

    /** Runs on a worker thread. */
    void clean() {
        // remaining starts at the selected total and drops by each deleted file's size. For
        // example, 300 bytes selected and a 100-byte delete report 200.
        remaining = JunkDataManager.getTotalSelectedSize();
        long freed = JunkDataManager.cleanSelected();
        // The running total of everything ever cleaned, shown on the result and share cards.
        PrefsHelper.putLong("keyJunkCleanSize", PrefsHelper.getLong("keyJunkCleanSize") + freed);
        // The same handler gets this post after the progress posts already queued, so the finish
        // screen comes after the last progress update.
        view.getHandler().post(new FinishTask());
    }

    @Override
    public void onEvent(int eventType, TransportFileBean fileEntry) {
        // Only deletion events move the progress; every other event type is ignored.
        if (eventType == EVENT_DELETED) {
            remaining -= fileEntry.fileSize;
            // The task carries remaining as it is now, because the worker keeps lowering the field
            // after this post.
            view.getHandler().post(new ProgressTask(fileEntry, remaining));
        }
    }

    private final class ProgressTask implements Runnable {
        private final TransportFileBean entry;
        private final long left;

        ProgressTask(TransportFileBean entry, long left) {
            this.entry = entry;
            this.left = left;
        }

        @Override
        public void run() {
            view.showPath(entry);
            view.updateProgress(left);
        }
    }

    private final class FinishTask implements Runnable {
        @Override
        public void run() {
            view.onCleanFinished();
            view.showCompleteTitle();
        }
    }

    /**
     * The clean task CleanResultActivity runs on the thread pool.
     */
    public static final class CleanTask implements Runnable {
        private final CleanResultPresenter presenter;

        public CleanTask(CleanResultPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public void run() {
            presenter.clean();
        }
    }
}
