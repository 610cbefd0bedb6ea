/*
 * Handles the end of a video. The card at the controller's playingPosition gets statusFlag set to
 * mark it played to its end, and the player starts it again while the controller is running, so a
 * status loops.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play;

import com.ai.vshare.home.sharecenter.status.vmate.status.data.model.CardModel;

/**
 * A video played to its end is marked so and starts again.
 */
final class PlayerCompletionListener implements com.uc.muse.player.MusePlayer.OnCompletionListener {
    final PlayController controller;

    PlayerCompletionListener(PlayController ctrl) {
        controller = ctrl;
    }

    @Override
    public void onCompletion() {
        CardModel model = controller.activity.getCard(controller.playingPosition);
        if (model != null) {
            model.statusFlag = true;
        }
        if (controller.player != null && controller.running) {
            controller.player.start();
        }
    }
}
