/*
 * Connects the seek bar to the player: user drags seek, keep the controls visible, and pause the
 * auto-hide timer while a finger is on the bar.
 */
package com.ai.vshare.home.share.views.video;

import android.widget.SeekBar;

/**
 * 进度条拖动监听器
 */

public final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    //视频菜单播放信息交互
    final VideoMenuView menu;

    public ProgressSeekListener(VideoMenuView menu) {
        this.menu = menu;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; programmatic setProgress from progress updates would otherwise
        // seek in a loop.
        if (fromUser) {
            this.menu.onPlayingTap();
            // The bar runs 0–1000 while seekTo2 takes a percentage; progress 537 becomes 53, i.e.
            // 53% of the duration.
            this.menu.player.seekTo2(seekBar.getProgress() / 10);
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Removing message 100 stops the controls from fading out while the user is dragging.
        this.menu.hideHandler.removeMessages(100);
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
        this.menu.onPlayingTap();
        // Seeks again on release so the final thumb position is applied even if the last change
        // event was skipped.
        int seek = seekBar.getProgress() / 10;
        this.menu.player.seekTo2(seek);
        if (!this.menu.paused) {
            this.menu.showPlayButton();
        }
    }
}
