/*
 * Wraps one MusePlayer with a PlayerView that holds its video view, so the video moves from card
 * to card by moving PlayerView between parents. init must run before any other method, since each
 * one reads musePlayer or playerView. The listener setters and play, start and stop go straight to
 * the player. release detaches the view, clears all four listeners and releases the player.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play.player;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.uc.muse.player.MusePlayer;

/**
 * The player of one player screen: a MusePlayer and the view that shows it, which moves into the
 * card being played.
 */
public final class PlayerConfig {
    public MusePlayer musePlayer;
    public PlayerView playerView;

    /** Takes the provider's player unless one was set before. */
    public void init(PlayerProvider provider) {
        // A player set before init is kept; otherwise the provider's player is used.
        if (musePlayer == null) {
            musePlayer = provider.getPlayer();
        }
        // Each call builds a new PlayerView, which takes the video view away from any earlier
        // parent.
        playerView = new PlayerView(provider.contextRef.get(), musePlayer);
    }

    public void setStateListener(MusePlayer.OnStateChangedListener listener) {
        musePlayer.setOnStateChangedListener(listener);
    }

    public void setErrorListener(MusePlayer.OnErrorListener listener) {
        musePlayer.setOnErrorListener(listener);
    }

    public void setProgressListener(MusePlayer.OnProgressListener listener) {
        musePlayer.setOnProgressListener(listener);
    }

    public void setCompletionListener(MusePlayer.OnCompletionListener listener) {
        musePlayer.setOnCompletionListener(listener);
    }

    /** Shows the player in container, under the container's own views. */
    public void attach(ViewGroup container) {
        // Already in this container: nothing is removed or re-added.
        if (playerView.getParent() == container) {
            return;
        }
        // A view can have only one parent, and addView throws if it still has one, so the old card
        // gives it up first.
        if (playerView.getParent() != null) {
            ((ViewGroup) playerView.getParent()).removeView(playerView);
        }
        // Index 0 puts the video under the container's own children, such as a card's title and
        // progress bar.
        container.addView(playerView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void play(String url) {
        musePlayer.setVideoPath(url);
    }

    public void start() {
        musePlayer.start();
    }

    public boolean isPlaying() {
        return musePlayer.isPlaying();
    }

    public String getVideoPath() {
        return musePlayer.getVideoPath();
    }

    public void stop() {
        musePlayer.stop();
    }

    /** Frees the player; the shared MusePlayer keeps no listener of this screen. */
    public void release() {
        if (playerView.getParent() != null) {
            ((ViewGroup) playerView.getParent()).removeView(playerView);
        }
        // Frees the video view so a later PlayerView can take it.
        playerView.removeAllViews();
        musePlayer.setOnStateChangedListener(null);
        musePlayer.setOnErrorListener(null);
        musePlayer.setOnProgressListener(null);
        musePlayer.setOnCompletionListener(null);
        musePlayer.release();
    }

    /** The view that holds the player's video. */
    public static final class PlayerView extends FrameLayout {
        private final MusePlayer player;

        PlayerView(Context context, MusePlayer musePlayer) {
            super(context);
            player = musePlayer;
            View video = musePlayer.getVideoView();
            // The video view may still sit in an earlier PlayerView, so it is taken out before
            // being added here.
            if (video.getParent() != null) {
                ((ViewGroup) video.getParent()).removeView(video);
            }
            addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        public void pause() {
            player.pause();
        }
    }
}
