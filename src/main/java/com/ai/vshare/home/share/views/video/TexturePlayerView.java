/*
 * Renders the shared MediaPlayer from MediaPlayerHolder onto a TextureView and reports playback to
 * a PlaybackCallback. Playback starts when both a path and a surface exist: setDataSource starts
 * it if the surface is ready, otherwise onSurfaceTextureAvailable does while playState is still 0.
 * Once prepared, playback starts unless paused in the meantime, and a handler polls position every
 * 100 ms while playing to feed onProgress. playState is the shared state read by the menu to
 * decide whether to auto-hide or react to taps.
 */
package com.ai.vshare.home.share.views.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

public class TexturePlayerView extends TextureView implements TextureView.SurfaceTextureListener, PlayerControl {
    private PlaybackCallback menuView;
    private Surface surface;
    private int playState = 0; // 播放状态：0 准备中，1 播放，2 暂停，3 结束
    private String videoPath = "";
    private boolean prepared = false;
    private MediaPlayer.OnVideoSizeChangedListener sizeChangedListener;

    /**
     * A new callback marks the view unprepared until the next onPrepared.
     */
    public void setMenuView(PlaybackCallback menuView) {
        this.menuView = menuView;
        this.prepared = false;
    }

    public TexturePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view listens to its own surface lifecycle and touches, so no outside wiring is
        // needed for these.
        setSurfaceTextureListener(this);
        setOnTouchListener(touchListener);
    }

    /**
     * 播放中定时刷新进度
     */
    private Handler progressHandler = new Handler() {
        @Override
        public final void dispatchMessage(Message msg) {
            // Stops reposting once the player is not playing, so pause or completion ends the
            // loop; start2 and seekTo2 restart it.
            if (1 == msg.what && TexturePlayerView.this.menuView != null && MediaPlayerHolder.getPlayer().isPlaying()) {
                int duration = MediaPlayerHolder.getPlayer().getDuration();
                int current = MediaPlayerHolder.getPlayer().getCurrentPosition();
                // Progress is on a 0–1000 scale: 30000 ms of 120000 ms gives 250.
                TexturePlayerView.this.menuView.onProgress(current, (int) ((1000.0f * ((float) current)) / ((float) duration)), duration);
                sendEmptyMessageDelayed(1, 100);
            }
        }
    };
    //点击屏幕显示菜单
    private OnTouchListener touchListener = new OnTouchListener() {
        public final boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN while playing is handled; other events pass through.
            if (event.getAction() != MotionEvent.ACTION_DOWN || TexturePlayerView.this.playState != 1) {
                // Returning false leaves other touches and touches while not playing to other
                // handlers.
                return false;
            }
            TexturePlayerView.this.menuView.onPlayingTap();
            return true;
        }
    };
    //播放结束
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public final void onCompletion(MediaPlayer mediaPlayer) {
            // State 3 lets the menu and touch handling treat the video as ended.
            TexturePlayerView.this.playState = 3;
            if (TexturePlayerView.this.menuView != null) {
                TexturePlayerView.this.menuView.onCompletion();
            }
        }
    };
    //准备结束
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public final void onPrepared(MediaPlayer mp) {
            // If pause ran while preparing, state is 2 and the prepared player is left stopped.
            if (TexturePlayerView.this.playState != 2) {
                mp.start();
                TexturePlayerView.this.playState = 1;
                // Progress polling starts only when a callback exists to receive it.
                prepared = true;
                if (TexturePlayerView.this.menuView != null) {
                    TexturePlayerView.this.menuView.onPrepared();
                    TexturePlayerView.this.progressHandler.sendEmptyMessage(1);
                }
            }
        }
    };

    //初始化mediaplayer
    private void startPlayback() {
        // Resets to 0 so onPrepared will start playback.
        this.playState = 0;
        MediaPlayerHolder.prepareVideo(this.surface, this.videoPath);
        // Listeners are set on every start because release() in MediaPlayerHolder drops the old
        // player and a new one starts with none.
        MediaPlayerHolder.getPlayer().setOnPreparedListener(this.preparedListener);
        MediaPlayerHolder.getPlayer().setOnCompletionListener(this.completionListener);
        MediaPlayerHolder.getPlayer().setOnVideoSizeChangedListener(this.sizeChangedListener);
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surface = new Surface(surface);
        // A non-zero state means a player already exists, so the new surface is just attached
        // instead of preparing again.
        if (this.playState == 0) {
            startPlayback();
        } else {
            MediaPlayerHolder.getPlayer().setSurface(this.surface);
        }
    }

    public void setVideoSizeChangeListener(MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
        this.sizeChangedListener = onVideoSizeChangedListener;
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture; the Surface field is
        // cleared so setDataSource waits for a new one.
        this.surface = null;
        return true;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public final void setDataSource(String videoPath) {
        // Making the view visible triggers surface creation if it did not exist yet, which then
        // starts playback.
        this.videoPath = videoPath;
        setVisibility(View.VISIBLE);
        if (this.surface != null) {
            startPlayback();
        }
    }

    public final void pause() {
        // State 2 is set before pausing so a preparation that finishes later will not auto-start.
        this.playState = 2;
        MediaPlayerHolder.pause();
        this.progressHandler.removeMessages(1);
    }

    public final void start2() {
        // Polling starts immediately so the menu's progress updates resume with playback.
        this.playState = 1;
        MediaPlayerHolder.getPlayer().start();
        this.progressHandler.sendEmptyMessage(1);
    }

    public int getPlayState() {
        return playState;
    }

    public final void seekTo2(int position) {
        // position is a percentage; 53 of a 200000 ms video seeks to 106000 ms.
        int duration = MediaPlayerHolder.getPlayer().getDuration() * position / 100;
        MediaPlayerHolder.getPlayer().seekTo(duration);
        this.progressHandler.sendEmptyMessageDelayed(1, 200);
        // Seeking to 100% is treated as the end of playback and reported as completion.
        if (position == 100) {
            this.playState = 3;
            if (this.menuView != null) {
                this.menuView.onCompletion();
            }
        }
    }

    public final boolean isPrepared() {
        return this.prepared;
    }

    /**
     * Frees the shared player and stops polling; the next start creates a new player.
     */
    public final void release() {
        MediaPlayerHolder.release();
        this.progressHandler.removeMessages(1);
    }


}
