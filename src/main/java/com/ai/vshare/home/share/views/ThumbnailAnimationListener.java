/*
 * Cleans up the thumbnail copy that onItemSelected animates over the window, once the animation
 * ends.
 */
package com.ai.vshare.home.share.views;

import android.view.animation.Animation;
import android.widget.ImageView;

final class ThumbnailAnimationListener implements Animation.AnimationListener {
    final ImageView view;
    final BaseShareFragment fragment;

    ThumbnailAnimationListener(BaseShareFragment baseShareFragment, ImageView imageView) {
        fragment = baseShareFragment;
        view = imageView;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // Removal is posted instead of done here, so the view is not detached while the draw pass
        // that ended its animation is still running.
        fragment.decorView.post(new RemoveViewTask(this));
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
