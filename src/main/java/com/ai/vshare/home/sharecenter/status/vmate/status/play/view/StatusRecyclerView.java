package com.ai.vshare.home.sharecenter.status.vmate.status.play.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The player's vertical pager, which asks for more pages near and at its end.
 */
public class StatusRecyclerView extends com.e.a.a.b_2 {
    public interface LoadMoreListener {
        /** The last page settled. */
        void onLoadMore();

        /** A forward scroll shows one of the last pages. */
        void onPrefetchLoadMore();
    }

    private LoadMoreListener loadMoreListener;
    private int prefetchLoadMoreCount;

    public StatusRecyclerView(Context context) {
        super(context);
    }

    public void setOnLoadMoreListener(LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /** onPrefetchLoadMore comes once no more than count pages follow the last one shown. */
    public void setPrefetchLoadMoreCount(int count) {
        prefetchLoadMoreCount = count;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Only forward scrolls (dy > 0) under a LinearLayoutManager count; scrolling back never
        // asks for more.
        if (dy > 0 && loadMoreListener != null && getAdapter() != null && getLayoutManager() instanceof LinearLayoutManager) {
            int last = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
            // With 10 items and a count of 2, this fires once item 7 or later is visible. It fires
            // again on every such scroll event, so the listener has to ignore repeats.
            if (last >= getAdapter().getItemCount() - 1 - prefetchLoadMoreCount) {
                loadMoreListener.onPrefetchLoadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Fires only when the pager has come to rest on the last item and cannot move further
        // down.
        if (state == SCROLL_STATE_IDLE && getScrollState() == SCROLL_STATE_IDLE && loadMoreListener != null
                && getAdapter() != null && getAdapter().getItemCount() > 0
                && getCurrentPosition() >= getAdapter().getItemCount() - 1 && !canScrollVertically(1)) {
            loadMoreListener.onLoadMore();
        }
    }
}
