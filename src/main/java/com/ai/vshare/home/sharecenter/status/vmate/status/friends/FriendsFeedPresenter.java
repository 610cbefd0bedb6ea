/*
 * Holds the friends' feed cards for a StatusFeedView. start and refresh replace the list with the
 * first page, and loadMore appends the next page; both go through the StatusDataLoader shared for
 * the view's video type, and each result ends in view.onCardsChanged. A tap copies the cards into
 * PlayDataHolder and opens StatusVideoPalyer at that position, where the same loader goes on
 * paging. attachView should come before start, because the video type is read from the view.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.friends;

import android.app.Activity;
import android.content.Intent;

import com.ai.vshare.home.sharecenter.status.vmate.stats.StatusReporter;
import com.ai.vshare.home.sharecenter.status.vmate.status.data.StatusDataLoader;
import com.ai.vshare.home.sharecenter.status.vmate.status.data.model.CardModel;
import com.ai.vshare.home.sharecenter.status.vmate.status.main.ActivityProvider;
import com.ai.vshare.home.sharecenter.status.vmate.status.main.feed.StatusFeedPresenter;
import com.ai.vshare.home.sharecenter.status.vmate.status.main.feed.StatusFeedView;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.PlayDataHolder;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.StatusVideoPalyer;

import java.util.ArrayList;
import java.util.List;

/**
 * The friends' status feed: pages from the feed server, and a tap plays the feed from that video
 * on in StatusVideoPalyer.
 */
public class FriendsFeedPresenter implements StatusFeedPresenter {
    private final ActivityProvider activityProvider;
    private final List<CardModel> cards = new ArrayList<>();
    private StatusFeedView view;
    /**
     * Set while a page request is out, so loadMore returns early and the list's scroll listener
     * cannot stack requests.
     */
    private boolean loading;

    public FriendsFeedPresenter(ActivityProvider provider) {
        activityProvider = provider;
    }

    @Override
    public void attachView(StatusFeedView feedView) {
        view = feedView;
    }

    @Override
    public void start() {
        refresh();
    }

    @Override
    public void refresh() {
        loading = true;
        loader().refresh(callback(true));
    }

    @Override
    public void loadMore() {
        if (loading) {
            return;
        }
        loading = true;
        loader().loadMore(callback(false));
    }

    /** Takes a loaded page into the feed: in place of the cards (refresh) or after them. */
    private StatusDataLoader.Callback callback(final boolean replace) {
        // Either outcome clears loading, so the next scroll to the end can ask again. With
        // replace, a refresh of 10 cards over 20 shown leaves 10, while an appended page of 10
        // makes 30.
        return new StatusDataLoader.Callback() {
            @Override
            public void onLoaded(List<CardModel> loaded, boolean hasMore) {
                loading = false;
                if (replace) {
                    cards.clear();
                }
                cards.addAll(loaded);
                if (view != null) {
                    view.onCardsChanged(false);
                }
            }

            @Override
            public void onFailed() {
                loading = false;
                if (view != null) {
                    view.onCardsChanged(true);
                }
            }
        };
    }

    @Override
    public List<CardModel> getCards() {
        return cards;
    }

    @Override
    public void onItemClick(int position) {
        Activity activity = activityProvider.getActivity();
        // Taps are ignored when there is no activity or the position is outside the cards, such as
        // a stale position after a refresh shortened the list.
        if (activity == null || position < 0 || position >= cards.size()) {
            return;
        }
        StatusReporter.reportEvent("1242.status_list.0.0", "action", "play", "md5", StatusReporter.getMd5(cards.get(position)));
        // The player reads a copy from PlayDataHolder, so pages added here later do not change its
        // list.
        PlayDataHolder.setCards(cards);
        Intent intent = new Intent(activity, StatusVideoPalyer.class);
        intent.putExtra("play_position", position);
        intent.putExtra("key_video_type", view == null ? 0 : view.getVideoType());
        activity.startActivity(intent);
    }

    private StatusDataLoader loader() {
        // Without a view, the loader for type 0 is used.
        return StatusDataLoader.get(view == null ? 0 : view.getVideoType());
    }
}
