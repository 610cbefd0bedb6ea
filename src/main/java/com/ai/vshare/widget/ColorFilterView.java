/*
 * Tints this view's background drawable with a color and a Porter-Duff mode read from XML or set
 * at runtime. Each setter rebuilds the filter and invalidates. onDraw then applies the filter to
 * the background, or clears it when the color is 0.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.ai.vshare.Styleables;

public class ColorFilterView extends View {
    /**
     * Mode 1 selects SRC_ATOP; any other value selects SRC_IN.
     */
    private int filterMode;
    private int filterColor;

    private PorterDuffColorFilter colorFilter;

    public ColorFilterView(Context context) {
        this(context, null);
    }

    public ColorFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.Styleable.ColorFilterView);
        // Index 1 holds the mode, defaulting to 0 and so to SRC_IN. Index 0 holds the color,
        // defaulting to transparent, which leaves the background unfiltered.
        filterMode = ta.getInt(1, 0);
        filterColor = ta.getColor(0, Color.TRANSPARENT);
        updateColorFilter();
        ta.recycle();
    }

    private void updateColorFilter() {
        if (filterMode == 1) {
            colorFilter = new PorterDuffColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            colorFilter = new PorterDuffColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable background = getBackground();
        if (background == null) {
            return;
        }
        // A color of 0 means no tint, so any earlier filter is removed from the background.
        if (filterColor == 0) {
            if (Build.VERSION.SDK_INT < 21 || background.getColorFilter() != null) {
                background.setColorFilter(null);
            }
            return;
        }

        // From API 21 on, the filter is set only when the background does not hold the current
        // one yet. Below 21 the filter is set again on every draw.
        if (Build.VERSION.SDK_INT < 21 || background.getColorFilter() != colorFilter) {
            // mutate gives this background its own state, so the filter does not reach other views
            // sharing the same drawable.
            background.mutate();
            background.setColorFilter(colorFilter);
        }
    }

    public void setFilterColor(int color) {
        filterColor = color;
        updateColorFilter();
        invalidate();
    }

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
        updateColorFilter();
        invalidate();
    }
}
