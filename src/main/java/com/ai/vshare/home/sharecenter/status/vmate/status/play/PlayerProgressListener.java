/*
 * Forwards each MusePlayer progress report to the card the controller names as playing, so that
 * card's progress bar follows playback. Reports that come while no card is playing are dropped.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play;

import com.ai.vshare.home.sharecenter.status.vmate.status.play.view.VideoCardView;
import com.uc.muse.player.MusePlayer;

/**
 * Moves the playing card's progress bar.
 */
final class PlayerProgressListener implements MusePlayer.OnProgressListener {
    final PlayController controller;

    PlayerProgressListener(PlayController ctrl) {
        controller = ctrl;
    }

    @Override
    public void onProgress(int position, int duration) {
        VideoCardView card = controller.playingCardView();
        if (card != null) {
            card.setProgress(position, duration);
        }
    }
}
