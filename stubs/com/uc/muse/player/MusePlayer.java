// Stand-in for the outside Muse video player SDK (com.uc.muse.player), which no public repository
// serves. It plays one video at a time through Android's MediaPlayer onto its own TextureView, and
// reports state changes, errors, progress and completion to the listeners set on it. After
// release() it can be used again: the next setVideoPath makes a new MediaPlayer.
package com.uc.muse.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

/**
 * State changes go through setState, which tells the listener only on a real change and stops the
 * half-second progress poll whenever the state leaves STATE_PLAYING; start posts that poll again.
 * startWhenPrepared carries a start or pause made during STATE_PREPARING over to onPrepared, which
 * first sets STATE_PAUSED and then starts if the flag holds. The Surface and the MediaPlayer can
 * appear in either order, so whichever comes second attaches the surface. A failed setDataSource
 * and a player error both end in STATE_ERROR and reach the error listener, the first with
 * MEDIA_ERROR_UNKNOWN. stop resets the player, so after it only another setVideoPath plays again.
 */
public class MusePlayer {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_COMPLETED = 4;
    public static final int STATE_STOPPED = 5;
    public static final int STATE_ERROR = -1;

    public interface OnStateChangedListener {
        void onStateChanged(int state);
    }

    public interface OnErrorListener {
        void onError(int what, int extra);
    }

    public interface OnProgressListener {
        void onProgress(int position, int duration);
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    private static final int PROGRESS_INTERVAL_MS = 500;

    private final TextureView videoView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private String videoPath;
    private int state = STATE_IDLE;
    private boolean startWhenPrepared;
    private OnStateChangedListener stateListener;
    private OnErrorListener errorListener;
    private OnProgressListener progressListener;
    private OnCompletionListener completionListener;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_PLAYING && mediaPlayer != null) {
                if (progressListener != null) {
                    progressListener.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public MusePlayer(Context context) {
        videoView = new TextureView(context);
        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                surface = new Surface(texture);
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(null);
                }
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    /** The view the video is drawn on; the caller puts it in its layout. */
    public View getVideoView() {
        return videoView;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        stateListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public int getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    /** Loads the video at path (a file path or an http URL) and plays it once it is prepared. */
    public void setVideoPath(String path) {
        videoPath = path;
        startWhenPrepared = true;
        if (mediaPlayer == null) {
            mediaPlayer = createMediaPlayer();
        } else {
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(path);
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            setState(STATE_PREPARING);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            setState(STATE_ERROR);
            if (errorListener != null) {
                errorListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private MediaPlayer createMediaPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setState(STATE_PAUSED);
                if (startWhenPrepared) {
                    start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(STATE_COMPLETED);
                if (completionListener != null) {
                    completionListener.onCompletion();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setState(STATE_ERROR);
                if (errorListener != null) {
                    errorListener.onError(what, extra);
                }
                return true;
            }
        });
        return player;
    }

    public void start() {
        if (mediaPlayer == null) {
            return;
        }
        if (state == STATE_PREPARING) {
            startWhenPrepared = true;
            return;
        }
        if (state == STATE_PAUSED || state == STATE_COMPLETED || state == STATE_PLAYING) {
            mediaPlayer.start();
            setState(STATE_PLAYING);
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
        }
    }

    public void pause() {
        if (state == STATE_PREPARING) {
            startWhenPrepared = false;
            return;
        }
        if (state == STATE_PLAYING && mediaPlayer != null) {
            mediaPlayer.pause();
            setState(STATE_PAUSED);
        }
    }

    public void stop() {
        if (mediaPlayer != null && state != STATE_IDLE && state != STATE_STOPPED) {
            mediaPlayer.reset();
            setState(STATE_STOPPED);
        }
    }

    public int getCurrentPosition() {
        return mediaPlayer == null || state == STATE_IDLE || state == STATE_PREPARING ? 0 : mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer == null || state == STATE_IDLE || state == STATE_PREPARING ? 0 : mediaPlayer.getDuration();
    }

    public void release() {
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        videoPath = null;
        setState(STATE_IDLE);
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (newState != STATE_PLAYING) {
            handler.removeCallbacks(progressTask);
        }
        if (stateListener != null) {
            stateListener.onStateChanged(newState);
        }
    }
}
