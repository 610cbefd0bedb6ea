/*
 * Moves the layout's gradient on each frame with x = 4w·v − 2w and y = h·v. For a 100×40 view, v=0
 * gives (−200, 0), v=0.5 gives (0, 20) and v=1 gives (200, 40).
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.main.friend;

import android.animation.ValueAnimator;

final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final GradiendLinearLayout owner;

    AnimationUpdateListener(GradiendLinearLayout layout) {
        owner = layout;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        owner.translateX =  owner.viewWidth * 4 * value - owner.viewWidth * 2;
        owner.translateY =  owner.viewHeight * value;

        // The matrix and shader exist only after onSizeChanged has seen a nonzero width, so early
        // frames just invalidate.
        if (owner.matrix != null) {
            owner.matrix.setTranslate(owner.translateX, owner.translateY);
        }
        if (owner.shader != null) {
            owner.shader.setLocalMatrix(owner.matrix);
        }
        owner.invalidate();
    }
}
