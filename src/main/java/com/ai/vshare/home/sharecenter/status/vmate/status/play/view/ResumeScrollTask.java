package com.ai.vshare.home.sharecenter.status.vmate.status.play.view;

/**
 * After more pages came in while the user waited on the last one, goes on to the next page.
 */
public final class ResumeScrollTask implements Runnable {
    private final StatusRecyclerView recyclerView;
    private final boolean hasNextPage;
    private final boolean smooth;

    public ResumeScrollTask(StatusRecyclerView view, boolean nextPage, boolean smoothScroll) {
        recyclerView = view;
        hasNextPage = nextPage;
        smooth = smoothScroll;
    }

    @Override
    public void run() {
        // There is nothing to do when no page was added or the adapter is gone.
        if (!hasNextPage || recyclerView.getAdapter() == null) {
            return;
        }
        int next = recyclerView.getCurrentPosition() + 1;
        // Scrolling stops at the last page, since no position exists past getItemCount() - 1.
        if (next >= recyclerView.getAdapter().getItemCount()) {
            return;
        }
        if (smooth) {
            recyclerView.smoothScrollToPosition(next);
        } else {
            recyclerView.scrollToPosition(next);
        }
    }
}
