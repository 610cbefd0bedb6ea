/*
 * On a player error, shows the error on the playing card's view and reports an error event for
 * that card.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play;

import com.ai.vshare.home.sharecenter.status.vmate.stats.StatusReporter;
import com.ai.vshare.home.sharecenter.status.vmate.status.data.model.CardModel;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.view.VideoCardView;
import com.uc.muse.player.MusePlayer;

/**
 * A video that cannot play says so on its card and is reported.
 */
final class PlayerErrorListener implements MusePlayer.OnErrorListener {
    final PlayController controller;

    PlayerErrorListener(PlayController ctrl) {
        controller = ctrl;
    }

    @Override
    public void onError(int what, int extra) {
        // Null when the playing page is not laid out; the card then shows nothing, but the report
        // still goes out if the card model is found.
        VideoCardView card = controller.playingCardView();
        if (card != null) {
            card.showError();
        }
        CardModel model = controller.activity.getCard(controller.playingPosition);
        if (model != null) {
            // The event carries the card's md5, empty when unknown, and the player's what code as
            // text.
            StatusReporter.reportEvent("1242.status_detail.0.0", "action", "error", "md5", StatusReporter.getMd5(model), "code", String.valueOf(what));
        }
    }
}
