/*
 * Clips a FrameLayout and all of its children to a rounded rectangle. onLayout keeps bounds equal
 * to the view's current size, and draw stacks two offscreen layers over it: the first receives an
 * opaque rounded-rectangle mask, the second holds the normal drawing, and restoring the second
 * layer through contentPaint's SRC_IN mode keeps only the pixels inside the mask. The radius
 * starts at 6dp, and setCorner replaces it and redraws.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dorrorex.utils.DensityUtil;

public class RoundFrameLayout extends FrameLayout {
    private final RectF bounds = new RectF();
    private final Paint contentPaint = new Paint();
    private final Paint maskPaint = new Paint();
    private float cornerRadius;

    public RoundFrameLayout(Context context) {
        super(context);
        initPaints();
    }

    public RoundFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        contentPaint.setAntiAlias(true);
        contentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        maskPaint.setAntiAlias(true);
        // SRC_IN uses only the mask's alpha, so the mask has to be fully opaque inside the rounded
        // rectangle.
        maskPaint.setColor(0xFFFFFFFF);
        // cornerRadius is held in pixels, so setCorner also expects a pixel value.
        cornerRadius = DensityUtil.dpToPx(6f);
    }

    public void setCorner(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = getWidth();
        int height = getHeight();
        bounds.set(0, 0, width, height);
    }

    @Override
    public void draw(Canvas canvas) {
        // bounds is set only in onLayout, so a draw before the first layout works on an empty
        // rectangle.
        canvas.saveLayer(bounds, maskPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, maskPaint);
        canvas.saveLayer(bounds, contentPaint, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);
        // One restore is called for each of the two saveLayer calls, so no layer is left on
        // the stack when draw returns.
        canvas.restore();
        canvas.restore();
    }
}
