/*
 * Draws five dots in a row centred in the view, colouring them by progress, and animates a
 * connection attempt. startPulseAnimation runs an endlessly repeating 0 to 6 count into
 * setProgress, so dots fill from the left and restart. setSuccess(true) stops the pulse, paints
 * every dot the success colour and grows the middle dot from its current radius to targetRadius,
 * then draws the icon in its place. Dots exist only after onSizeChanged, and layoutDots positions
 * them from animatedRadius. Attach and detach restart or tear down the animators.
 */
package com.ai.vshare.home.sharecenter.local.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.ai.vshare.R;

import java.util.ArrayList;

public class ConnectingProgressView extends View {
    private ArrayList<Dot> dots;
    /**
     * The number of dots from the left painted partialColor. Any value of 5 or more paints all
     * five.
     */
    private int progress = 0;
    private Drawable icon = null;
    private boolean success = false;
    private float dotRadius;
    private float targetRadius;
    private int dotSpacing;
    /**
     * The middle dot's radius, changed only by the success animator and kept across resizes.
     */
    float animatedRadius;
    boolean showIcon = false;
    private int viewWidth;
    private int viewHeight;
    private Paint paint;
    private ConnectAnimStateListener connectAnimStateListener;
    private ValueAnimator pulseAnimator;
    private ValueAnimator successAnimator;
    /**
     * These colours are public and are never set here, so they stay 0 until a caller assigns them.
     */
    public int partialColor;
    public int defaultColor;
    public int successColor;

    /**
     * Declares no methods. The stored listener is only set and cleared.
     */
    public interface ConnectAnimStateListener {
    }

    public ConnectingProgressView(Context context) {
        this(context, null);
    }

    public ConnectingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        icon = getResources().getDrawable(R.drawable.ds);
    }

    // 将dp转换为px
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 5dp at density 2.75 gives 13.75 + 0.5, which
        // truncates to 14.
        return (int) (dp * density + 0.5f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 更新图标大小
        icon.setBounds(w / 2 - icon.getIntrinsicWidth() / 2,
                h / 2 - icon.getIntrinsicHeight() / 2,
                w / 2 + icon.getIntrinsicWidth() / 2,
                h / 2 + icon.getIntrinsicHeight() / 2);

        // The dots list is rebuilt on every size change. The zero checks below keep any sizes
        // computed earlier, so a grown middle dot keeps its radius.
        viewWidth = w;
        viewHeight = h;
        dots = new ArrayList<>();

        // 初始化原点半径和目标半径
        if (dotRadius == 0) {
            // For example, at density 2 this is 10 / 2 = 5px.
            dotRadius = dpToPx(5) / 2.0f; // 设置原点直径为5dp
        }
        if (animatedRadius == 0) {
            animatedRadius = dotRadius;
        }
        if (targetRadius == 0) {
            targetRadius = dpToPx(9); // 设置成功状态下的目标半径
        }
        if (dotSpacing == 0) {
            dotSpacing = dpToPx(5); // 设置小圆点之间的间距为5dp
        }

        // 创建5个点
        for (int i = 0; i < 5; i++) {
            dots.add(new Dot());
        }

        // Runs only after the dots exist, because layoutDots returns early while dots is null.
        layoutDots();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (dots != null) {
            for (int i = 0; i < dots.size(); i++) {
                Dot dot = dots.get(i);
                // 设置颜色
                if (success) {
                    dot.color = successColor;
                } else if (i < progress) {
                    dot.color = partialColor;
                } else {
                    dot.color = defaultColor;
                }
                // 显示图标时不绘制中间位置的圆点
                if (!showIcon||i != 2) {
                    paint.setColor(dot.color);
                    canvas.drawCircle(dot.centerX, dot.centerY, dot.radius, paint);
                }
            }
        }
        if (showIcon) {
            icon.draw(canvas);
        }
    }

    public void setSuccess(boolean success) {
        this.success = success;
        if (success) {
            paint.setColor(successColor);
            if (pulseAnimator != null) {
                // An existing pulse is stopped before the success paint, so its updates can no
                // longer overwrite progress.
                pulseAnimator.end();
                pulseAnimator.cancel();
            }
            invalidate();

            // The animator is built once per attachment, so its start radius is the value at the
            // first success call after that.
            if (successAnimator == null) {
                successAnimator = ValueAnimator.ofFloat(animatedRadius, targetRadius);
                successAnimator.setDuration(400);
                successAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

                successAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        animatedRadius = (float) animation.getAnimatedValue();
                        layoutDots();
                        invalidate();
                    }
                });

                successAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The icon appears only after the growth finishes, and from then on onDraw
                        // skips the middle dot.
                        showIcon = true;
                        invalidate();
                    }
                });
            }

            // Reusing the animator replays it from the start radius captured when it was built.
            successAnimator.start();
        } else {
            // setSuccess(false) restarts the pulse instead of undoing the success colours.
            startPulseAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The pulse resumes on reattach only if it was created earlier and success has not been
        // reached.
        if (pulseAnimator != null && !success) {
            pulseAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the pulse and drops the success animator and the state listener so they stop
        // referring to this view after detach.
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
        if (successAnimator != null) {
            successAnimator.removeAllUpdateListeners();
            successAnimator.removeAllListeners();
            successAnimator = null;
        }
        connectAnimStateListener = null;
    }

    /**
     * Puts the middle dot at the view centre with animatedRadius, then places the other dots
     * outward by spacing and dotRadius. With r=5, spacing=10, middle radius 5 and centre x=100,
     * index 1 lands at 100-5-10-5=80 and index 0 at 100-5-20-15=60. Index 3 lands at
     * 100+5+10+5=120 and index 4 at 140, leaving a 10px gap between edges. A larger middle radius
     * pushes every outer dot outward.
     */
    final void layoutDots() {
        if (dots == null) return;

        Dot centerDot = dots.get(2);
        centerDot.radius = animatedRadius;
        centerDot.centerX = viewWidth / 2f;
        centerDot.centerY = viewHeight / 2f;

        // 左右两侧圆点的位置
        for (int i = 0; i < dots.size(); i++) {
            if (i == 2) continue; // 跳过中间的点
            Dot dot = dots.get(i);
            dot.radius = dotRadius;
            dot.centerY = viewHeight / 2f;
            if (i < 2) {
                // 左侧点：从中心点左边开始，向左等距排列
                dot.centerX = centerDot.centerX - centerDot.radius
                        - dotSpacing * (2 - i)
                        - dotRadius * (3 - i * 2);
            } else {
                // 右侧点：从中心点右边开始，向右等距排列
                dot.centerX = centerDot.centerX + centerDot.radius
                        + dotSpacing * (i - 2)
                        + dotRadius * ((i - 3) * 2 + 1);
            }
        }
    }

    /**
     * There is no clamping; onDraw compares each index against this value directly.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public final void startPulseAnimation() {
        // An existing animator is ended and cancelled so that the start below replays it from 0.
        if (pulseAnimator != null) {
            pulseAnimator.end();
            pulseAnimator.cancel();
        } else {
            // Steps through 0 to 6 each second and repeats forever. Values 5 and 6 both paint all
            // dots, so the full row holds briefly before it wraps.
            pulseAnimator = ValueAnimator.ofInt(0, 6);
            pulseAnimator.setDuration(1000);
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setProgress((Integer) animation.getAnimatedValue());
                }
            });
        }
        pulseAnimator.start();
    }

    public void setConnectAnimStateListener(ConnectAnimStateListener connectAnimStateListener) {
        this.connectAnimStateListener = connectAnimStateListener;
    }

    /**
     * A plain holder of position, radius and colour for one dot, rewritten by layoutDots and
     * onDraw.
     */
    private final class Dot {
        float centerX;
        float centerY;
        float radius;
        int color;
    }
}
