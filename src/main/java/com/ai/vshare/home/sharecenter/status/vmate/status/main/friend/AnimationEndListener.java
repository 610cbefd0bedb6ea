/*
 * Animator listener that clears the owning layout's drawing flag when the animation ends, so
 * GradiendLinearLayout.onDraw stops painting its gradient overlay.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.main.friend;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class AnimationEndListener extends AnimatorListenerAdapter {
    final GradiendLinearLayout owner;

    AnimationEndListener(GradiendLinearLayout layout) {
        owner = layout;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        owner.drawing = false;
    }
}
