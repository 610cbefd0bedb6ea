/*
 * Overlay panel that drives a PlayerControl: it shows play/pause state, progress and times, and
 * fades itself out 2.5 s after the last interaction while playing. Message 100 on hideHandler is
 * the auto-hide timer; most actions remove and re-post it. Vertical swipes between the top and
 * bottom bars adjust screen brightness on the left half and volume on the right, showing a
 * percentage label that fades on release. initView must be called with the player before playback
 * callbacks or seek events arrive.
 */
package com.ai.vshare.home.share.views.video;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.animation.AnimationCallbacks;
import com.ai.vshare.animation.AnimatorPlayer;
import com.ai.vshare.util.FormatUtils;
import com.ai.vshare.util.UiHelper;
import com.dorrorex.util.CommonUtils;

/**
 * 播放器暂停和播放，进度显示
 */

public class VideoMenuView extends RelativeLayout implements PlaybackCallback {
    /**
     * Set by initView; the hide handler and HideAnimationListener check it for null before use.
     */
    public PlayerControl player;
    //进度条
    public SeekBar progressBar;
    //是否暂停
    boolean paused = false;
    //扩大进度条触摸范围的尺寸
    private int touchSlop = 0;
    //是否在亮度区
    private boolean inBrightnessZone = false;
    //触摸起点
    private Point touchPoint = new Point();
    /*横向显示*/
    private boolean landscape = true;
    //最后一个点
    private float lastY = 0.0f;
    /**
     * Built lazily on the first touch so the seek bar has been laid out.
     */
    private Rect hitRect;
    /**
     * Caches the maximum volume on first use; stays 0 until a non-zero value is read.
     */
    private float initialBrightness = 0.0f;
    /**
     * Pixels of vertical movement per brightness or volume step, set per orientation by
     * setScreenDirection.
     */
    private float swipeThreshold = 10.0f;
    private TextView brightnessView;
    private View topBar;
    private View bottomBar;
    //顶部区域
    private float topBound;
    /**
     * topBound and bottomBound mark the swipe zone between the bars; both stay 0 until the first
     * layout.
     */
    private float bottomBound;
    //是否正在调节
    private boolean adjusting = false;
    //视频路径
    private String videoPath;

    public VideoMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.brightnessView = (TextView) findViewById(R.id.a_);
        this.bottomBar = findViewById(R.id.jx);
        this.topBar = findViewById(R.id.kc);
        this.progressBar = (SeekBar) findViewById(R.id.k8);
        // Extra touch area around the seek bar, used in full vertically and a quarter
        // horizontally.
        this.touchSlop = (int) getContext().getResources().getDimension(R.dimen.b5);
        findViewById(R.id.jz).setOnTouchListener(new OnTouchListener() {
            public final boolean onTouch(View view, final MotionEvent event) {
                //扩大SeekBar的触摸区域
                if (VideoMenuView.this.hitRect == null) {
                    // With touchSlop 40, the bar's hit area grows 40 px up and down and 10 px left
                    // and right.
                    VideoMenuView.this.hitRect = new Rect();
                    //获取SeekBar区域并向四周扩大
                    VideoMenuView.this.progressBar.getHitRect(VideoMenuView.this.hitRect);
                    VideoMenuView.this.hitRect.top -= VideoMenuView.this.touchSlop;
                    VideoMenuView.this.hitRect.bottom += VideoMenuView.this.touchSlop;
                    VideoMenuView.this.hitRect.left -= VideoMenuView.this.touchSlop / 4;
                    VideoMenuView.this.hitRect.right += VideoMenuView.this.touchSlop / 4;
                }
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                // Touches inside the enlarged area are copied into a new event and sent to the
                // seek bar so it reacts as if touched directly.
                if (VideoMenuView.this.hitRect.contains(x, y)) {
                    final MotionEvent motionEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                            event.getAction(), (float) x, (float) y, event.getMetaState());
                    return VideoMenuView.this.progressBar.onTouchEvent(motionEvent);
                }
                return false;
            }
        });
    }

    //处理主要的触摸事件
    public final void initView(PlayerControl player) {
        this.player = player;
        this.progressBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
    }

    /**
     * If the panel is already shown only the hide timer is restarted; otherwise it fades in first.
     */
    public final void onPlayingTap() {
        if (getVisibility() == VISIBLE) {
            hideHandler.removeMessages(100);
            hideHandler.sendEmptyMessageDelayed(100, 2500L);
            return;
        }
        showControls(true);
        hideHandler.removeMessages(100);
        hideHandler.sendEmptyMessageDelayed(100, 2500L);
    }

    //显示控制界面
    final void showControls(boolean anim) {
        // Clearing the animation cancels a running fade-out, and removing message 100 stops a
        // pending hide.
        clearAnimation();
        hideHandler.removeMessages(100);
        setVisibility(VISIBLE);
        findViewById(R.id.jz).setVisibility(VISIBLE);
        findViewById(R.id.k6).setVisibility(VISIBLE);
        if (anim) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(500);
            alphaAnimation.setInterpolator(new LinearInterpolator());
            startAnimation(alphaAnimation);
            return;
        }
        // The non-animated path resets alpha in case a fade had changed it.
        setAlpha(1.0f);
    }

    /*控制是否显示播放和暂停状态*/
    public final boolean togglePlay(boolean switchVideo, String videoPath) {
        // Returns true only when a new or restarted source is loaded; pausing and resuming return
        // false.
        boolean shouldPlay = true;
        // Switching videos releases the shared player so setDataSource starts from a fresh
        // instance.
        if (switchVideo) {
            this.videoPath = videoPath;
            MediaPlayerHolder.release();
            showPlayButton();
            this.player.setDataSource(this.videoPath);
        } else if (MediaPlayerHolder.getPlayer().isPlaying()) {
            // A playing video is paused and the controls stay visible.
            pauseVideo();
            shouldPlay = false;
        } else if (this.paused) {
            // Resuming from pause restarts the hide timer and the play icon.
            hideHandler.sendEmptyMessageDelayed(100, 2500L);
            this.player.start2();
            this.paused = false;
            ((ImageView) findViewById(R.id.k6)).setImageResource(R.drawable.cp);
            shouldPlay = false;
        } else {
            // Neither playing nor paused, for example before the first start, so the current path
            // is loaded again.
            showPlayButton();
            this.player.setDataSource(this.videoPath);
        }
        return shouldPlay;
    }

    //显示播放按钮
    final void showPlayButton() {
        ((ImageView) findViewById(R.id.k6)).setImageResource(R.drawable.cp);
        // Restarts the hide timer so the panel fades 2.5 s after this call.
        hideHandler.removeMessages(100);
        hideHandler.sendEmptyMessageDelayed(100, 2500L);
    }

    /**
     * Called from the progress loop about every 100 ms; progress is already on the seek bar's
     * 0–1000 scale.
     */
    public final void onProgress(int current, int progress, int duration) {
        ((TextView) findViewById(R.id.k9)).setText(FormatUtils.formatDuration(current));
        ((SeekBar) findViewById(R.id.k8)).setProgress(progress);
        ((TextView) findViewById(R.id.k1)).setText(FormatUtils.formatDuration(duration));
    }

    //暂停视频
    public final void pauseVideo() {
        // Pauses first so the player's state is 2 and the hide handler will not fade the panel.
        this.player.pause();
        showControls(false);
        ((ImageView) findViewById(R.id.k6)).setImageResource(R.drawable.cq);
        // paused lets togglePlay resume with start2 instead of reloading the source.
        this.paused = true;
    }

    public final void onPrepared() {
        showPlayButton();
    }

    public final void onCompletion() {
        // Completion is treated like a pause, so the next toggle resumes through start2 rather
        // than reloading.
        this.paused = true;
        showControls(false);
        ((ImageView) findViewById(R.id.k6)).setImageResource(R.drawable.cq);
        ((SeekBar) findViewById(R.id.k8)).setProgress(0);
        ((TextView) findViewById(R.id.k9)).setText("00:00");
    }

    //触摸事件处理区域
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bounds are read from the bars once, on the first layout that leaves topBound at 0.
        if (this.topBound == 0.0f) {
            this.topBound = (float) this.topBar.getBottom();
            this.bottomBound = (float) this.bottomBar.getTop();
        }
    }

    Handler hideHandler = new Handler() {
        public final void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // Fades out only when not swiping and the player is playing; otherwise the
                    // message is dropped and the panel stays.
                    if (!VideoMenuView.this.adjusting && VideoMenuView.this.player != null && VideoMenuView.this.player.getPlayState() == 1) {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                        alphaAnimation.setDuration(500L);
                        alphaAnimation.setInterpolator(new LinearInterpolator());
                        // The listener decides at fade end whether to hide or restore the panel.
                        alphaAnimation.setAnimationListener(new HideAnimationListener(VideoMenuView.this));
                        VideoMenuView.this.startAnimation(alphaAnimation);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }


    };

    //触摸事件处理
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for DOWN and other actions so the view keeps receiving the gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (this.inBrightnessZone) {
                    // Screen Y grows downward, so a positive delta is a downward swipe and lowers
                    // the value.
                    float delta = event.getRawY() - this.lastY;
                    // lastY is reset after each step, so each swipeThreshold pixels of travel
                    // gives one step.
                    if (delta > this.swipeThreshold) {
                        setBrightness(false);
                        this.lastY = event.getRawY();
                        this.adjusting = true;
                        return true;
                    } else if (delta < -this.swipeThreshold) {
                        setBrightness(true);
                        this.lastY = event.getRawY();
                        this.adjusting = true;
                        return true;
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_DOWN:
                // Touches on or beyond the bars fall outside the swipe zone and later moves are
                // ignored.
                if (event.getRawY() <= this.topBound || event.getRawY() >= this.bottomBound) {
                    this.inBrightnessZone = false;
                } else {
                    this.touchPoint.x = (int) event.getRawX();
                    this.touchPoint.y = (int) event.getRawY();
                    this.lastY = (float) this.touchPoint.y;
                    this.inBrightnessZone = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // UP outside the zone returns false so the gesture is not consumed.
                if (!this.inBrightnessZone) {
                    return false;
                }
                // Fades the label out over 500 ms, then hides it and resets alpha so the next show
                // is opaque.
                AnimatorPlayer.createFor(this.brightnessView, this.brightnessView)
                        .addFloat("alpha", 1.0f, 0.0f).setDuration(500L)
                        .setEndAction(new AnimationCallbacks.Action() {
                            public final void onEnd() {
                                VideoMenuView.this.brightnessView.setVisibility(GONE);
                                VideoMenuView.this.brightnessView.setAlpha(1.0f);
                            }
                        })
                        .start();
                // Clearing adjusting lets the re-posted hide message fade the panel.
                this.adjusting = false;
                this.hideHandler.sendEmptyMessageDelayed(100, 2500L);
                return true;
            default:
                return true;
        }
    }

    //设置当前的屏幕方向
    public void setScreenDirection(boolean isLand) {
        this.landscape = isLand;
        // Landscape and portrait use different step distances from dimension resources.
        this.swipeThreshold = getContext().getResources().getDimension(isLand ? R.dimen.b4 : R.dimen.b3);
    }

    private void setBrightness(boolean increase) {
        boolean leftSide;
        int percent;
        // The side is taken from the DOWN position, so a swipe keeps controlling the same value if
        // the finger crosses the middle.
        if (this.touchPoint.x < CommonUtils.getScreenWidth() / 2) {
            leftSide = true;
        } else {
            leftSide = false;
        }
        if (leftSide) {
            // Steps of 17 clamped to 0–255; 128 raised gives 145, shown as 56%.
            int brightness = Math.max(Math.min(increase ? UiHelper.getBrightness() + 17 : UiHelper.getBrightness() - 17, 255), 0);
            UiHelper.setBrightness(brightness);
            // The brightness percentage is truncated; 255 shows as 100%.
            percent = (int) ((((float) brightness) / 255.0f) * 100.0f);
        } else {
            UiHelper.adjustVolume(increase);
            // The maximum volume is read once and kept.
            if (this.initialBrightness == 0.0f) {
                this.initialBrightness = UiHelper.getMaxVolume();
            }
            // A zero maximum would divide by zero, so no label is shown.
            if (this.initialBrightness == 0.0f) {
                return;
            }
            // Volume 7 of a maximum of 15 shows as 46%.
            percent = (int) (((1.0f * ((float) UiHelper.getVolume())) / this.initialBrightness) * 100.0f);
        }
        this.brightnessView.setVisibility(VISIBLE);
        this.brightnessView.setText(percent + "%");
        this.brightnessView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(leftSide ? R.drawable.bl : R.drawable.by), null, null, null);
    }
}
