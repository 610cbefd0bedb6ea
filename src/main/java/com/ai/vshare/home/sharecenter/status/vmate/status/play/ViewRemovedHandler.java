/*
 * Handles a ColorIndicatorView's onRemoved callback by removing the stored indicator view from the
 * StatusVideoPalyer root layout, which is why it holds both the activity and the view.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play;

import com.ai.vshare.home.sharecenter.status.vmate.status.play.view.ColorIndicatorView;

final class ViewRemovedHandler implements ColorIndicatorView.ViewRemovedCallback {
    final StatusVideoPalyer activity;
    final ColorIndicatorView indicatorView;

    ViewRemovedHandler(StatusVideoPalyer palyer, ColorIndicatorView view) {
        activity = palyer;
        indicatorView = view;
    }

    @Override
    public final void onRemoved() {
        activity.rootLayout.removeView(indicatorView);
    }
}
