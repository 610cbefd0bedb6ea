// Stand-in for the RecyclerView pull-to-refresh library (package com.d.a), which no public
// repository serves. e is its ring indicator: an arc that grows with the pull and turns while the
// refresh runs.
package com.d.a;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Each status call sets sweep and rotation, which onDraw turns into one arc starting at twelve
 * o'clock plus rotation. A pull past the trigger caps them at 270 and 360 degrees. refreshing
 * fixes the sweep at 270 and spins rotation one turn a second until reset or detaching.
 */
public class e extends View implements b_2 {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float sweep;
    private float rotation;
    private ValueAnimator spinner;

    public e(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    public void reset() {
        stopSpinner();
        sweep = 0;
        rotation = 0;
        invalidate();
    }

    @Override
    public void refreshing() {
        sweep = 270;
        stopSpinner();
        spinner = ValueAnimator.ofFloat(0, 360);
        spinner.setDuration(1000);
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotation = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        spinner.start();
    }

    @Override
    public void pullProgress(float pullDistance, float progress) {
        sweep = 270 * Math.min(1f, progress);
        rotation = 360 * Math.min(1f, progress);
        invalidate();
    }

    private void stopSpinner() {
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopSpinner();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(arcBounds, rotation - 90, sweep, false, paint);
    }
}
