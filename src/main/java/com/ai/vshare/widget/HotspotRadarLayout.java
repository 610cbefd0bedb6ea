/*
 * Draws a pulsing radar behind its child views: a solid centre disc of radius minRadius and two
 * translucent rings that grow from minRadius to maxRadius while fading out. Two endlessly
 * repeating 2-second animators, set up when the view is attached, drive the rings. The inner
 * animator starts the outer one once it passes halfway, so the two rings run about half a cycle
 * apart. Each animation update writes a radius and an alpha into shared fields and invalidates,
 * and onDraw reads those fields. The child text and image found after inflation are swapped by
 * setDrawable.
 */
package com.ai.vshare.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ai.vshare.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class HotspotRadarLayout extends RelativeLayout {

    private CircleImageView imageView;

    private Paint centerPaint;

    /**
     * Its colour is reset from circleColor on every inner animator update, with the fading alpha
     * applied afterwards.
     */
    Paint innerRingPaint;

    Paint outerRingPaint;
    ValueAnimator outerAnimator;
    private TextView textView;
    private ValueAnimator innerAnimator;
    /**
     * Both radii are written only by the animator updates and read only by onDraw.
     */
    int outerRadius;
    int innerRadius;
    /**
     * The +0.5 before truncation rounds to the nearest pixel; e.g. density 1.33 gives 31.92 + 0.5
     * = 32.42, so 32.
     */
    int minRadius = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            24, getResources().getDisplayMetrics()) + 0.5);
    /**
     * This 50dp value holds only until the first onSizeChanged, which replaces it with 40% of the
     * measured width.
     */
    int maxRadius = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            50, getResources().getDisplayMetrics()) + 0.5);
    /**
     * This is the ring alpha at the start of each cycle; it falls linearly to 0 at the end.
     */
    int maxAlpha = 51;
    private int unusedCounter = 0;
    /**
     * When false, onDraw skips all three circles, but the animators keep running and invalidating.
     */
    public boolean drawEnabled = true;

    /**
     * It is read on every animator update and in onDraw, so setCircleColor shows on the next frame
     * without restarting anything.
     */
    int circleColor;

    public HotspotRadarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HotspotRadarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // ViewGroups skip onDraw by default; without this the radar circles would never be
        // painted.
        setWillNotDraw(false);
        centerPaint = new Paint();
        innerRingPaint = new Paint();
        outerRingPaint = new Paint();
        centerPaint.setAntiAlias(true);
        innerRingPaint.setAntiAlias(true);
        innerRingPaint.setAlpha(maxAlpha);
        outerRingPaint.setAntiAlias(true);
        circleColor = Color.parseColor("#FFFF6D1D");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // setShowText, setDrawable and setDrawableNotHideText dereference these fields, so they
        // may only be called after inflation has finished.
        textView = (TextView) findViewById(R.id.gk);
        imageView = (CircleImageView) findViewById(R.id.h6);
    }

    public void setShowText(String text) {
        textView.setText(text);
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    /**
     * A non-null drawable replaces the text with the image; null shows the text again and hides
     * the image, leaving its old drawable in place.
     */
    public void setDrawable(Drawable drawable) {
        if (drawable != null) {
            textView.setVisibility(GONE);
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(VISIBLE);
        } else {
            textView.setVisibility(VISIBLE);
            imageView.setVisibility(GONE);
        }
    }

    /**
     * Unlike setDrawable, this never touches the text's visibility, and a null drawable changes
     * nothing.
     */
    public void setDrawableNotHideText(Drawable drawable) {
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Animators are kept across detach and reattach, so they are created only the first time.
        if (innerAnimator == null) {
            innerAnimator = ValueAnimator.ofFloat(0, 1);
        }
        if (outerAnimator == null) {
            outerAnimator = ValueAnimator.ofFloat(0, 1);
        }
        innerAnimator.setDuration(2000L);
        innerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        innerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The fraction restarts at 0 on each repeat; e.g. at 0.5 with minRadius 48 and
                // maxRadius 200 the radius is 48 + 152 * 0.5 = 124 and the alpha is (int) 25.5 =
                // 25.
                float value = valueAnimator.getAnimatedFraction();
                // setColor also replaces the paint's alpha, so the fading alpha has to be set
                // after it.
                innerRingPaint.setColor(circleColor);
                innerRingPaint.setAlpha((int) (maxAlpha - maxAlpha * value));
                innerRadius = (int) (minRadius + (maxRadius - minRadius) * value);
                invalidate();
                // The isStarted check keeps every later frame past halfway from restarting the
                // outer ring; it is started once and then repeats on its own.
                if (value > 0.5 && outerAnimator != null && !outerAnimator.isStarted()) {
                    outerAnimator.start();
                }
            }
        });
        outerAnimator.setDuration(2000L);
        outerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        outerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = valueAnimator.getAnimatedFraction();
                outerRingPaint.setColor(circleColor);
                outerRingPaint.setAlpha((int) (maxAlpha - maxAlpha * value));
                outerRadius = (int) (minRadius + (maxRadius - minRadius) * value);
                invalidate();
            }
        });
        // Only the inner animator is started here; the outer one waits for the inner update past
        // halfway.
        innerAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (innerAnimator != null) {
            // After cancelling, a reattach starts the inner ring again and the outer ring again
            // waits for the halfway point.
            innerAnimator.cancel();
        }
        if (outerAnimator != null) {
            outerAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width is 0 before the first layout, and there is no centre to draw around.
        if (!drawEnabled || getWidth() == 0) {
            return;
        }
        final int radarCenetrX = getWidth() / 2;
        final int radarCenetrY = getHeight() / 2;
        centerPaint.setColor(circleColor);

        // The rings are drawn first so the opaque centre disc covers their inner part.
        canvas.drawCircle(radarCenetrX, radarCenetrY, innerRadius, innerRingPaint);
        canvas.drawCircle(radarCenetrX, radarCenetrY, outerRadius, outerRingPaint);

        centerPaint.setAlpha(255);
        canvas.drawCircle(radarCenetrX, radarCenetrY, minRadius, centerPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // e.g. a width of 500 gives a maxRadius of 200; if 40% of the width is below minRadius,
        // the rings shrink over each cycle instead of growing.
        maxRadius = (int) (getMeasuredWidth() * 0.4F);
    }
}
