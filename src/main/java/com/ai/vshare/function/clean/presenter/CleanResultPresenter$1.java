package com.ai.vshare.function.clean.presenter;

/**
 * The clean task CleanResultActivity runs on the thread pool.
 */
public final class CleanResultPresenter$1 implements Runnable {
    private final CleanResultPresenter presenter;

    public CleanResultPresenter$1(CleanResultPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        // clean() does the deleting itself and posts the finish to the view's handler.
        presenter.clean();
    }
}
