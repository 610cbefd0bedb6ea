/*
 * Turns each MusePlayer state change into the playing card's loading sign. The sign shows while
 * the state is STATE_PREPARING and hides for every other state. A change that comes while no card
 * is playing is ignored.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play;

import com.ai.vshare.home.sharecenter.status.vmate.status.play.view.VideoCardView;
import com.uc.muse.player.MusePlayer;

/**
 * Shows the loading sign on the playing card until its video plays.
 */
final class PlayerStateListener implements MusePlayer.OnStateChangedListener {
    final PlayController controller;

    PlayerStateListener(PlayController ctrl) {
        controller = ctrl;
    }

    @Override
    public void onStateChanged(int state) {
        VideoCardView card = controller.playingCardView();
        if (card != null) {
            card.showLoading(state == MusePlayer.STATE_PREPARING);
        }
    }
}
