package com.ai.vshare.home.sharecenter.status.vmate.status.view.roundlinearlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Gives a view a rounded background with an optional border.
 */
public interface RoundDelegate {
    void init(Context context, AttributeSet attrs, int defStyleAttr);

    /** Puts the rounded background on the view, filled with the view's current background colour. */
    void applyTo(View view);

    /** Corner radius dx, kept to at most half of the height dy (0: no limit). */
    void setRadius(int dx, int dy);

    void setBorder(int width, int color);

    /**
     * In RoundDelegateImpl this is the radius asked for, before the height limit.
     */
    int getRadius();
}
