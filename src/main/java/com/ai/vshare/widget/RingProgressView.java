/*
 * Draws a circular progress indicator: a full stroked circle in the background colour with an arc
 * in the progress colour on top. The arc starts at canvas angle 0, the positive x direction, and
 * sweeps clockwise. onSizeChanged computes the centre, radius and arc bounds that draw uses.
 * setProgress turns a percentage into the sweep angle and redraws.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ai.vshare.Styleables;
import com.dorrorex.util.CommonUtils;

public class RingProgressView extends View {
    private RectF arcBounds;
    private int backgroundColor;
    private float centerX;
    private float centerY;
    private int progress;
    private int progressColor;
    private Paint paint;
    private float radius;
    private float strokeWidth;
    private float sweepAngle;

    /**
     * This constructor uses the default colors and stroke width.
     */
    public RingProgressView(Context context) {
        this(context, null);
    }

    public RingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.Styleable.RingProgressView);
        // Attribute index 1 is the background colour (default black), 0 the progress colour
        // (default white) and 2 the stroke width (default 3dp).
        this.backgroundColor = typedArray.getColor(1, Color.BLACK);
        this.progressColor = typedArray.getColor(0, Color.WHITE);
        this.strokeWidth = typedArray.getDimension(2, CommonUtils.dpToPx(3.0f));
        typedArray.recycle();
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(this.strokeWidth);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.centerX = (((float) w) * 1.0f) / 2.0f;
        this.centerY = (((float) h) * 1.0f) / 2.0f;
        // The radius is half the shorter side, less half the stroke, so the stroke stays inside
        // the view; e.g. 100x80 with stroke 6 gives 40 - 3 = 37.
        this.radius = (float) (w > h ? (((double) (((float) h) * 1.0f)) / 2.0d) : (((double) (((float) w) * 1.0f)) / 2.0d));
        this.radius -= this.strokeWidth / 2.0f;
        this.arcBounds = new RectF(this.centerX - this.radius, this.centerY - this.radius, this.centerX + this.radius, this.centerY + this.radius);
    }

    /**
     * The ring is painted after super.draw, so it lies over the view's background and content.
     */
    public void draw(Canvas canvas) {
        super.draw(canvas);
        this.paint.setColor(this.backgroundColor);
        canvas.drawCircle(this.centerX, this.centerY, this.radius, this.paint);
        this.paint.setColor(this.progressColor);
        canvas.drawArc(this.arcBounds, 0.0f, this.sweepAngle, false, this.paint);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // A value of 0 to 100 maps to 0 to 360 degrees; e.g. 25 gives 90.
        this.sweepAngle = (((float) progress) * 360.0f) / 100.0f;
        invalidate();
    }
}
