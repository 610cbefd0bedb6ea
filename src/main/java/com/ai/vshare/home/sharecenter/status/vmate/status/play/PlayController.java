package com.ai.vshare.home.sharecenter.status.vmate.status.play;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.ai.vshare.home.sharecenter.status.vmate.status.data.StatusDataLoader;
import com.ai.vshare.home.sharecenter.status.vmate.status.data.model.CardModel;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.adapter.StatusAdapter;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.player.PlayerConfig;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.player.PlayerProvider;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.view.ICardView;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.view.VideoCardView;
import com.dorrorex.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the cards of StatusVideoPalyer: the selected page's video plays in its card, more cards
 * come from the data loader.
 */
public final class PlayController {
    /**
     * There is one PlayerProvider for the whole process, made on the first call.
     */
    private static PlayerProvider playerProvider;

    final int videoType;
    final StatusVideoPalyer activity;
    DefaultPlayCallback callback;
    /** The cards shown; the adapter holds the same list. */
    final List<CardModel> cards = new ArrayList<>();
    PlayerConfig player;
    final StatusDataLoader dataLoader;
    boolean pendingScroll;
    int startPosition = -1;
    boolean initialized;
    boolean ready;
    /** The adapter position of the page shown. */
    int currentPosition;
    boolean pageChanged;
    boolean refreshing;
    boolean running = true;
    /** The adapter position whose video is in the player, or -1. */
    int playingPosition = -1;
    /** A page to play as soon as its card is bound, or -1. */
    int pendingPlayPosition = -1;

    PlayController(int type, StatusVideoPalyer palyer) {
        videoType = type;
        activity = palyer;
        // This is the same loader as the feed list of this type, so loadMore goes on from the
        // list's next page.
        dataLoader = StatusDataLoader.get(type);
    }

    public static synchronized PlayerProvider getPlayerProvider() {
        if (playerProvider == null) {
            playerProvider = new PlayerProvider();
        }
        return playerProvider;
    }

    /** The page at position is the one shown now. */
    void selectPage(int position) {
        currentPosition = position;
        // Before the player is ready, only the position is kept.
        if (!ready) {
            return;
        }
        // While the pager still moves, the card plays once it settles (ScrollListener).
        if (pageChanged && activity.recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            if (player != null) {
                player.playerView.pause();
            }
            return;
        }
        pageChanged = false;
        play(position);
        refreshState();
    }

    /** Plays the card at the adapter position in its card view. */
    void play(int position) {
        // Nothing plays without a player or after the controller stopped.
        if (player == null || !running) {
            return;
        }
        CardModel card = activity.getCard(position);
        if (card == null) {
            return;
        }
        // The same page with the same video only resumes, so its start count and start time stay.
        if (position == playingPosition && card.videoUrl != null && card.videoUrl.equals(player.getVideoPath())) {
            player.start();
            return;
        }
        RecyclerView.ViewHolder holder = activity.findViewHolder(position);
        if (!(holder instanceof StatusAdapter.CardHolder)) {
            // Not laid out yet: DefaultPlayCallback plays it when it is bound.
            pendingPlayPosition = position;
            return;
        }
        pendingPlayPosition = -1;
        playingPosition = position;
        // The player is attached before play so the video shows in this card. statusValue counts
        // fresh starts only, never resumes.
        player.attach((ViewGroup) ((StatusAdapter.CardHolder) holder).card.getView());
        card.statusValue++;
        CommonUtils.markStartTime("playStatusStart", System.currentTimeMillis());
        player.play(card.videoUrl);
    }

    /** Pull-to-refresh is open only on the first page. */
    void refreshState() {
        if (activity.refreshLayout != null) {
            // Adapter positions can differ from card indexes, hence toAdapterPosition. Positions
            // up to card 0's allow refresh.
            activity.refreshLayout.setEnabled(currentPosition <= activity.adapter.toAdapterPosition(0));
        }
    }

    void loadMore() {
        // Counted before loading, so atEnd is judged against the old last card. With 10 cards,
        // that is toAdapterPosition(9).
        final int countBefore = cards.size();
        dataLoader.loadMore(new StatusDataLoader.Callback() {
            @Override
            public void onLoaded(List<CardModel> more, boolean hasMore) {
                // After the controller stops, a late page is dropped and not added.
                if (!running) {
                    return;
                }
                // The user waits on the last page when it is the one shown.
                boolean atEnd = currentPosition >= activity.adapter.toAdapterPosition(countBefore - 1);
                cards.addAll(more);
                activity.notifyDataChanged();
                // Scrolling goes on only when the user sat on the old last card and the page
                // brought new cards.
                activity.resumeScroll(atEnd && !more.isEmpty(), true);
            }

            @Override
            public void onFailed() {
                if (running) {
                    activity.resumeScroll(false, false);
                }
            }
        });
    }

    CardModel getCurrentCard() {
        return activity.getCard(currentPosition);
    }

    /** The card view of the page in the player, if it is laid out. */
    VideoCardView playingCardView() {
        // Null when nothing plays, when the card is not laid out, or when the card is not a
        // VideoCardView.
        RecyclerView.ViewHolder holder = playingPosition < 0 ? null : activity.findViewHolder(playingPosition);
        if (holder instanceof StatusAdapter.CardHolder && ((StatusAdapter.CardHolder) holder).card instanceof VideoCardView) {
            return (VideoCardView) ((StatusAdapter.CardHolder) holder).card;
        }
        return null;
    }

    /** A tap on the card: pause or go on. */
    public void togglePlay() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            // Pausing goes through playerView, and start goes on with the current video.
            player.playerView.pause();
        } else {
            player.start();
        }
    }

    /**
     * What the adapter tells the controller about its cards.
     */
    public final class DefaultPlayCallback {
        final StatusVideoPalyer owner;

        DefaultPlayCallback(StatusVideoPalyer palyer) {
            owner = palyer;
        }

        public void onBind(ICardView card, final int position) {
            CardModel model = owner.getCard(position);
            if (model == null) {
                return;
            }
            card.onBind(model, PlayController.this);
            // A rebound card has a new view. Clearing playingPosition makes play attach the player
            // again instead of only resuming.
            if (position == playingPosition) {
                // A card rebound while its video plays shows the player again.
                playingPosition = -1;
                pendingPlayPosition = position;
            }
            if (position == pendingPlayPosition) {
                // Posted so that play runs after the bind, when findViewHolder can return this
                // holder. If another page became pending meanwhile, this one is skipped.
                owner.recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingPlayPosition == position) {
                            play(position);
                        }
                    }
                });
            }
        }

        public void onUnbind(ICardView card) {
            card.onUnbind(PlayController.this);
        }
    }
}
