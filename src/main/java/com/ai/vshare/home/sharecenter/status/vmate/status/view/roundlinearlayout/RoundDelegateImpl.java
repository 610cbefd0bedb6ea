/*
 * Uses one GradientDrawable as the view's background and carries the view's earlier solid colour
 * over as its fill. Radius and border calls change that drawable in place, so a view it is applied
 * to updates with it.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.view.roundlinearlayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * RoundDelegate over one GradientDrawable, which the radius and border setters change in place.
 */
public class RoundDelegateImpl implements RoundDelegate {
    private final GradientDrawable drawable = new GradientDrawable();
    private int radius;
    private int height;
    private int fillColor = Color.TRANSPARENT;

    @Override
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
    }

    @Override
    public void applyTo(View view) {
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            // Only a plain colour is carried over; any other background is replaced by the
            // drawable with its last fill colour.
            fillColor = ((ColorDrawable) background).getColor();
            drawable.setColor(fillColor);
        }
        // Skips setting the same drawable again on repeated calls.
        if (background != drawable) {
            view.setBackground(drawable);
        }
    }

    @Override
    public void setRadius(int dx, int dy) {
        radius = dx;
        height = dy;
        // Capped at half the height: radius 40 with height 50 gives 25, a full pill shape. A
        // height of 0 or less keeps 40.
        drawable.setCornerRadius(height > 0 ? Math.min(radius, height / 2f) : radius);
    }

    @Override
    public void setBorder(int width, int color) {
        drawable.setStroke(width, color);
    }

    @Override
    public int getRadius() {
        return radius;
    }
}
