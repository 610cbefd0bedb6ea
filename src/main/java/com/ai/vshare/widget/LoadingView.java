/*
 * Draws a row of dots that take the active color from left to right as a repeating animation runs.
 * The animator walks an index from -1 to dotCount, and each update stores it and redraws. onDraw
 * paints every dot up to that index in the active color. Cancelling through stopAnimation resets
 * the index to -1, so all dots return to the inactive color.
 */
package com.ai.vshare.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ai.vshare.Styleables;
import com.dorrorex.util.CommonUtils;

public class LoadingView extends View {
    private float dotRadius;
    private int dotCount;
    private int inactiveColor;
    private int activeColor;

    private Paint paint;

    /**
     * Runs once per second without end, from -1, where no dot is active, to dotCount, where all
     * dots are.
     */
    public ValueAnimator animator;
    public boolean animating = false;
    private int activeIndex = -1;

    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.Styleable.LoadingView);
        dotRadius = ta.getDimension(2, CommonUtils.dpToPx(5.0F));
        dotCount = ta.getInt(1, 5);
        inactiveColor = ta.getColor(3, Color.GRAY);
        activeColor = ta.getColor(0, Color.BLUE);
        ta.recycle();

        paint = new Paint();

        animator = new ValueAnimator();
        animator.setIntValues(-1, dotCount);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                activeIndex = value;
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationCancel(Animator animation) {
                activeIndex = -1;
                invalidate();
            }
        });
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Dots are one diameter apart, so n dots need 2n-1 diameters. For example, 5 dots of
        // radius 5 px give a width of 10 * 9 = 90 px and a height of 10 px.
        int measuredWidth = (int) (dotRadius * 2 * (dotCount * 2 - 1));
        measuredWidth = resolveSizeAndState(measuredWidth, widthMeasureSpec, 0);
        int measuredHeight = (int) (dotRadius * 2);
        measuredHeight = resolveSizeAndState(measuredHeight, heightMeasureSpec, 0);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = dotRadius;
        for (int i = 0; i < dotCount; i++) {
            // Centers step by four radii. With radius 5 px the dots sit at 5, 25, 45, 65 and 85,
            // and the last one ends at 90, the measured width.
            float cx = dotRadius + i * dotRadius * 4;
            if (i <= activeIndex) {
                paint.setColor(activeColor);
            } else {
                paint.setColor(inactiveColor);
            }
            canvas.drawCircle(cx, top, dotRadius, paint);
        }
    }

    /**
     * Cancels only when the animating flag is set; the cancel listener then clears the highlight.
     */
    public final void stopAnimation() {
        if (animating) {
            animating = false;
            animator.cancel();
        }
    }
}
