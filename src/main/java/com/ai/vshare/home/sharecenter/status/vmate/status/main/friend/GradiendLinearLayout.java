/*
 * Linear layout that can paint a moving diagonal gradient over its children as a rounded
 * rectangle. init builds a 2000 ms ValueAnimator whose update and end listeners write translateX,
 * translateY and drawing back into this view. onSizeChanged creates the gradient shader and matrix
 * once a nonzero size is known. onDraw paints only while drawing is true and the matrix exists.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.main.friend;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class GradiendLinearLayout extends LinearLayout {
    private RectF bounds;
    private Paint paint;
    float translateX = 0;
    float translateY = 0;
    int viewWidth = 0;
    int viewHeight = 0;
    private float radius;
    boolean drawing = false;
    private int repeatCount;
    private long startDelay;
    ValueAnimator animator;
    Shader shader;
    Matrix matrix;

    public GradiendLinearLayout(Context context) {
        super(context);
        init();
    }

    public GradiendLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GradiendLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Used as both the x and y corner radius of the painted rectangle.
     */
    public void setRadius(float r) {
        radius = r;
    }

    /**
     * This setter and setStartDelayTime update the live animator and store the value. init runs
     * inside the constructor while repeatCount and startDelay are still 0, so only these setters
     * change them.
     */
    public void setRepeatCount(int count) {
        if (animator != null) {
            animator.setRepeatCount(count);
        }
        repeatCount = count;
    }

    public void setStartDelayTime(long delay) {
        if (animator != null) {
            animator.setStartDelay(delay);
        }
        startDelay = delay;
    }

    private void init() {
        bounds = new RectF();
        paint = new Paint();
        // The keyframes 0, 1, 1 make the value reach 1 halfway through the animation's progress
        // and hold there for the second half, so the gradient stays at its end offset.
        animator = ValueAnimator.ofFloat(0, 1, 1);
        animator.setDuration(2000);
        animator.setRepeatCount(repeatCount);
        animator.setStartDelay(startDelay);
        animator.addUpdateListener(new AnimationUpdateListener(this));
        animator.addListener(new AnimationEndListener(this));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getWidth and getHeight report the last laid-out size, so on the first measure this sets
        // an empty rectangle; onSizeChanged later sets the real one.
        bounds.set(0f, 0f, getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size is captured only while viewWidth is 0, so the shader is built once. Later
        // resizes keep the first size, and a zero width leaves creation to a later call.
        if (viewWidth == 0) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            if (viewWidth > 0) {
                shader = new LinearGradient(0, 0,
                        viewWidth, viewHeight,
                        new int[]{0x37f09c, 0xcc37f09c, 0x37f09c},
                        new float[]{0.3f, 0.9f, 0.3f},
                        Shader.TileMode.CLAMP);
                paint.setShader(shader);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
                matrix = new Matrix();
                // Before any frame runs, the gradient starts two widths left and one height down,
                // e.g. (−200, 40) for a 100×40 view.
                matrix.setTranslate(viewWidth * -2, viewHeight);
                shader.setLocalMatrix(matrix);
                bounds.set(0, 0, w, h);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The matrix is null until a nonzero size arrives, so nothing is painted before that even
        // if drawing is set.
        if (drawing && matrix != null) {
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }
    }
}
