/*
 * Handles both load-more signals from StatusRecyclerView the same way. The owner's loadingMore
 * flag allows only one controller.loadMore at a time, and StatusVideoPalyer.resumeScroll clears
 * the flag so that the next request can start.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play;

import com.ai.vshare.home.sharecenter.status.vmate.status.play.view.StatusRecyclerView;

final class LoadMoreHandler implements StatusRecyclerView.LoadMoreListener {
    final StatusVideoPalyer owner;

    LoadMoreHandler(StatusVideoPalyer palyer) {
        owner = palyer;
    }

    @Override
    public final void onLoadMore() {
        if (!owner.loadingMore) {
            owner.loadingMore = true;
            owner.controller.loadMore();
        }
    }

    @Override
    public final void onPrefetchLoadMore() {
        if (!owner.loadingMore) {
            owner.loadingMore = true;
            owner.controller.loadMore();
        }
    }
}
