/*
 * Receives playback events from the video view: completion, taps while playing, progress and
 * preparation.
 */
package com.ai.vshare.home.share.views.video;

/**
 * 播放回调监听
 */
public interface PlaybackCallback {
    void onCompletion();

    void onPlayingTap();

    //进度计算
    void onProgress(int current, int progress, int duration);

    void onPrepared();
}
