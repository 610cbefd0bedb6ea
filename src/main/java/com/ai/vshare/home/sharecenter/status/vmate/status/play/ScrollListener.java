/*
 * Delays playback until a swipe settles. When the list reaches SCROLL_STATE_IDLE after
 * PageChangeListener set pageChanged, it plays the card at currentPosition and refreshes the
 * controller state. Idle states without a page change do nothing.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play;

import android.support.v7.widget.RecyclerView;

final class ScrollListener extends RecyclerView.OnScrollListener {
    final StatusVideoPalyer owner;

    ScrollListener(StatusVideoPalyer palyer) {
        owner = palyer;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        PlayController ctrl = owner.controller;
        if (newState == RecyclerView.SCROLL_STATE_IDLE && ctrl.pageChanged) {
            // Cleared first, so a later idle state without a new page change does not replay the
            // card.
            ctrl.pageChanged = false;
            ctrl.activity.getCard(ctrl.currentPosition);
            ctrl.play(ctrl.currentPosition);
            ctrl.refreshState();
        }
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
    }
}
