/*
 * Reacts to the pager moving between pages. It reports the swipe direction for the card being
 * left, records the new position and selects it on the controller. The pageChanged flag set here
 * makes ScrollListener start playback once scrolling goes idle.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play;

import com.ai.vshare.home.sharecenter.status.vmate.stats.StatusReporter;
import com.ai.vshare.home.sharecenter.status.vmate.status.data.model.CardModel;

final class PageChangeListener implements com.e.a.a.b_2.a_2 {
    final StatusVideoPalyer owner;

    PageChangeListener(StatusVideoPalyer palyer) {
        owner = palyer;
    }

    @Override
    public final void a(int oldPosition, int currentPosition) {
        PlayController ctrl = owner.controller;
        if (oldPosition != currentPosition) {
            // The reported card is the one at oldPosition, the page being left. Moving from 3 to 2
            // reports "down" and moving from 2 to 3 reports "up"; a missing card skips the report.
            CardModel currentModel = ctrl.activity.getCard(oldPosition);
            if (currentModel != null) {
                if (oldPosition > currentPosition) {
                    StatusReporter.reportEvent("1242.status_detail.0.0", "action", "down", "md5", StatusReporter.getMd5(currentModel));
                } else {
                    StatusReporter.reportEvent("1242.status_detail.0.0", "action", "up", "md5", StatusReporter.getMd5(currentModel));
                }
            }
            ctrl.pageChanged = true;
            ctrl.currentPosition = currentPosition;
        }
        // Runs even when the old and new positions are equal.
        ctrl.selectPage(currentPosition);
    }
}
