/*
 * Ends a refresh load. If the player screen is still running, it replaces the old cards with the
 * new first page, scrolls to the first card and selects that card's page.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play;

import com.ai.vshare.home.sharecenter.status.vmate.status.data.StatusDataLoader;
import com.ai.vshare.home.sharecenter.status.vmate.status.data.model.CardModel;

import java.util.List;

/**
 * Ends a pull-to-refresh: the first page replaces the cards and plays from its start.
 */
final class RefreshCallback implements StatusDataLoader.Callback {
    final PlayController controller;

    RefreshCallback(PlayController ctrl) {
        controller = ctrl;
    }

    @Override
    public void onLoaded(List<CardModel> cards, boolean hasMore) {
        // Cleared first, on both the success and the failure path, whether or not the screen still
        // runs.
        controller.refreshing = false;
        if (!controller.running) {
            return;
        }
        StatusVideoPalyer activity = controller.activity;
        activity.refreshLayout.setRefreshing(false);
        controller.cards.clear();
        controller.cards.addAll(cards);
        // -1 marks no page as playing before the new list is shown.
        controller.playingPosition = -1;
        activity.notifyDataChanged();
        // Card index 0 sits past the header views: with two headers, the first card is at adapter
        // position 2.
        int first = activity.adapter.toAdapterPosition(0);
        activity.scrollTo(first);
        controller.selectPage(first);
    }

    @Override
    public void onFailed() {
        controller.refreshing = false;
        if (controller.running) {
            controller.activity.refreshLayout.setRefreshing(false);
        }
    }
}
