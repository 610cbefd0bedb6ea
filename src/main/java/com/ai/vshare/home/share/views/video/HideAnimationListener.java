/*
 * Ends the control panel's fade-out: it hides the panel only if there is no player or it is still
 * playing (state 1), and otherwise restores the panel, so a pause during the fade leaves the
 * controls shown.
 */
package com.ai.vshare.home.share.views.video;

import android.view.View;
import android.view.animation.Animation;

/**
 * 播放面板隐藏动画监听器
 */

final class HideAnimationListener implements Animation.AnimationListener {
    /**
     * 视频菜单播放器控制交互
     */
    final VideoMenuView menu;

    HideAnimationListener(VideoMenuView menuView) {
        this.menu = menuView;
    }

    public final void onAnimationStart(Animation animation) {
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    /**
     * 播放中则隐藏播放面板，否则重新显示
     */
    public final void onAnimationEnd(Animation animation) {
        // showControls(false) also clears the animation and resets alpha to 1, undoing the fade.
        if (this.menu.player == null || this.menu.player.getPlayState() == 1) {
            this.menu.setVisibility(View.INVISIBLE);
        } else {
            this.menu.showControls(false);
        }
    }
}
