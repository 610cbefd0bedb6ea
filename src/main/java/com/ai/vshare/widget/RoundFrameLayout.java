/*
 * Clips its children to a rounded rectangle. The children are drawn into an offscreen layer, and
 * the layer is then masked with a filled rounded-rectangle path in DST_IN mode, which keeps child
 * pixels only where the mask is drawn. The corner radius comes from an XML attribute, with a
 * dimension resource as the default.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ai.vshare.R;
import com.ai.vshare.Styleables;

public class RoundFrameLayout extends FrameLayout {
    private Paint maskPaint;
    private Path clipPath;
    private RectF bounds;

    private int cornerRadius = 0;

    public RoundFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        // In DST_IN only the mask's alpha matters; an opaque colour keeps the children at full
        // strength inside the shape.
        maskPaint.setColor(Color.RED);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        clipPath = new Path();
        bounds = new RectF();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.Styleable.RoundFrameLayout);
        // The attribute at index 0 overrides the resource default.
        cornerRadius = (int)typedArray.getDimension(0, (int)(context.getResources().getDimension(R.dimen.ac)));
        typedArray.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bottom padding is not taken into account
        bounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h);
        // addRoundRect appends to the path, so clipPath is reset first to replace the old rectangle
        // instead of adding another one.
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The separate layer makes DST_IN mask only the children, not whatever was already drawn
        // beneath this view; restore composites the masked layer back.
        canvas.saveLayer(bounds, null, Canvas.ALL_SAVE_FLAG);
        super.dispatchDraw(canvas);
        canvas.drawPath(clipPath, maskPaint);
        canvas.restore();
    }
}
