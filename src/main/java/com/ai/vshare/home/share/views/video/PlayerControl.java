/*
 * Controls for the video view: start, pause, seek, set the source and query state.
 */
package com.ai.vshare.home.share.views.video;

/**
 * 播放器接口
 */
public interface PlayerControl {
    void pause();

    public void setDataSource(String videoPath);

    int getPlayState();

    boolean isPrepared();

    void seekTo2(int i);

    void start2();
}
