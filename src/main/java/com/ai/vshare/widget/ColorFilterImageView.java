/*
 * Image view that tints itself while pressed: a touch down applies a translucent SRC_ATOP color
 * filter, and lifting, cancelling or dragging outside the view's bounds clears it. The press color
 * comes from styled attributes, and fadeEnabled is read there too. Every tint change goes through
 * the overridden setColorFilter, which sends the filter either to the image or to the background
 * drawable, depending on applyToSelf. fadeFilter is static, so all instances share it, and each
 * new instance replaces it with one built from its own color.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ai.vshare.Styleables;

public class ColorFilterImageView extends ImageView {
    public ColorFilterImageView(Context context) {
        this(context, null);
    }

    /**
     * Used when the layout gives no press color at attribute index 0.
     */
    protected static int defaultFadeColor = 0x1B000000;
    /**
     * Static and rebuilt by every constructor, so the filter applied on press is the one built by
     * the most recently created instance.
     */
    protected static PorterDuffColorFilter fadeFilter;

    /**
     * fade color on press
     */
    protected int fadeColor;

    /**
     * 颜色变化动作是否作用于自身native区域
     */
    private boolean applyToSelf = true;

    protected boolean fadeEnabled = true;

    /**
     * 初始化视图样式
     */
    public ColorFilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, Styleables.Styleable.ColorFilterImageView);
        fadeEnabled = array.getBoolean(1, true);
        fadeColor = array.getColor(0, defaultFadeColor);
        array.recycle();

        // SRC_ATOP draws the color only over pixels that are already drawn, so the tint follows
        // the image's shape and leaves transparent areas alone.
        fadeFilter = new PorterDuffColorFilter(fadeColor, PorterDuff.Mode.SRC_ATOP);
    }

    private RectF touchBounds;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The superclass handles the event first, and its result is returned unchanged, so click
        // handling is unaffected by the tint logic.
        boolean result = super.onTouchEvent(e);

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setShowFade(true);
                // Records the view's bounds in parent coordinates at touch down, and later moves
                // are tested against them.
                touchBounds = new RectF(getLeft(), getTop(), getRight(), getBottom());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setShowFade(false);
                break;
            case MotionEvent.ACTION_MOVE:
                // getX/getY are relative to this view, so adding getLeft/getTop moves the point
                // into the parent coordinates of touchBounds. For example, with left=100 and
                // right=300, a move to x=210 tests 310, which is outside, and the tint is cleared.
                if (touchBounds != null && !touchBounds.contains(getLeft() + e.getX(),
                        getTop() + e.getY())) {
                    setShowFade(false);
                }
                break;
        }

        return result;
    }

    protected void setShowFade(boolean isShow) {
        if (isShow) {
            setColorFilter(fadeFilter);
        } else {
            setColorFilter(null);
        }
    }

    /**
     * Only chooses where later filters go; a filter already applied stays where it is.
     */
    public void setOnImageDrawable(boolean applyToSelf) {
        this.applyToSelf = applyToSelf;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // When false, the image is left untouched and only the background is tinted; with no
        // background, the call does nothing.
        if (applyToSelf) {
            super.setColorFilter(cf);
        } else {
            Drawable background = getBackground();
            if (background != null) {
                background.setColorFilter(cf);
            }
        }
    }
}
