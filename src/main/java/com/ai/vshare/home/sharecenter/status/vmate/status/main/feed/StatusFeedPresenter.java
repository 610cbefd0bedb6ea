package com.ai.vshare.home.sharecenter.status.vmate.status.main.feed;

import com.ai.vshare.home.sharecenter.status.vmate.status.data.model.CardModel;

import java.util.List;

/**
 * Feeds a StatusFeedView: loads the feed's pages and opens a tapped video.
 */
public interface StatusFeedPresenter {
    /** Called by the view it serves. */
    void attachView(StatusFeedView view);

    /** Loads the first page. */
    void start();

    /**
     * Loads the first page again, in place of the cards shown.
     */
    void refresh();

    void loadMore();

    /** The cards shown, in order. */
    List<CardModel> getCards();

    /**
     * position is an index into getCards().
     */
    void onItemClick(int position);
}
