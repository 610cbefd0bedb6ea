/*
 * Holds one static MediaPlayer shared by every caller, created lazily by getPlayer. prepareVideo
 * resets it, binds a path and surface and starts asynchronous preparation, logging rather than
 * throwing on failure. release frees the player and nulls the field, so the next getPlayer call
 * creates a fresh instance with no listeners set.
 */
package com.ai.vshare.home.share.views.video;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

/**
 * 播放管理类
 */
public class MediaPlayerHolder {
    private static MediaPlayer player;

    /**
     * 单例模式获取播放器
     *
     * @return MediaPlayer Instance
     */
    public static MediaPlayer getPlayer() {
        // Double null check creates the player under the class lock only when none exists.
        if (player == null) {
            synchronized (MediaPlayerHolder.class) {
                if (player == null) {
                    player = new MediaPlayer();
                }
            }
        }
        return player;
    }

    /**
     * 视频准备
     */
    public static void prepareVideo(Surface surface, String videoPath) {
        player = getPlayer();
        try {
            // reset returns a player in any state to idle so setDataSource can be called again for
            // a new path.
            player.reset();
            player.setDataSource(videoPath);
            player.setSurface(surface);
            player.setScreenOnWhilePlaying(true);
            player.prepareAsync();
        } catch (Exception ex) {
            Log.e("MediaPlayerHolder", "prepareVideo failed for path: " + videoPath, ex);
        }
    }

    /**
     * 暂停视频
     */
    public static void pause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * 释放播放器
     */
    public static void release() {
        if (player != null) {
            player.release();
            // Nulling the field lets getPlayer build a new player; the released one cannot be
            // reused.
            player = null;
        }
    }


}
