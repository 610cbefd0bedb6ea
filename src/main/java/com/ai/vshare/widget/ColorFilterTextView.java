/*
 * Text view that tints its compound drawables and background while pressed, using the same touch
 * tracking as the image variant. The constructor reads the press color from styled attributes,
 * builds a SRC_ATOP filter, fixes vertical centering, a 10dp left padding and a 5dp drawable gap,
 * and then clears any tint. Touch down applies the filter; up, cancel or a move outside the bounds
 * recorded at touch down removes it. fadeFilter is static, so the most recently constructed
 * instance decides the tint that all of them apply.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ai.vshare.Styleables;
import com.dorrorex.util.CommonUtils;

public class ColorFilterTextView extends TextView {
    public ColorFilterTextView(Context context) {
        this(context, null);
    }

    protected static int defaultFadeColor = 0x1B000000;
    /**
     * fade color on press
     */
    private int fadeColor;

    /**
     * Shared by all instances and replaced in each constructor.
     */
    private static PorterDuffColorFilter fadeFilter;

    /**
     * 初始化视图样式
     */
    public ColorFilterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, Styleables.Styleable.ColorFilterTextView);
        fadeColor = array.getColor(0, defaultFadeColor);
        array.recycle();

        fadeFilter = new PorterDuffColorFilter(fadeColor, PorterDuff.Mode.SRC_ATOP);
        setGravity(Gravity.CENTER_VERTICAL);
        // Padding is set in code, so this view replaces any padding given in the layout with 10dp
        // on the left and zero on the other sides.
        setPadding(CommonUtils.dpToPx(10.0F), 0, 0, 0);
        setCompoundDrawablePadding(CommonUtils.dpToPx(5.0F));
        // Starts with no filter on the drawables or the background.
        setShowFade(false);
    }

    private RectF touchBounds;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean result = super.onTouchEvent(e);

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setShowFade(true);
                // Bounds in parent coordinates, checked against each later move event.
                touchBounds = new RectF(getLeft(), getTop(), getRight(), getBottom());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setShowFade(false);
                break;
            case MotionEvent.ACTION_MOVE:
                // The event point is relative to the view; adding getLeft/getTop matches the
                // parent-coordinate rectangle saved at touch down.
                if (touchBounds != null && !touchBounds.contains(getLeft() + e.getX(),
                        getTop() + e.getY())) {
                    setShowFade(false);
                }
                break;
        }

        return result;
    }

    public void setShowFade(boolean isShow) {
        if (isShow) {
            setColorFilter(fadeFilter);
        } else {
            setColorFilter(null);
        }
    }

    /**
     * Overloads rather than overrides: the text itself is never tinted. Only non-null compound
     * drawables (left, top, right, bottom) and the background get the filter, and null removes it
     * from each.
     */
    public void setColorFilter(PorterDuffColorFilter filter) {
        for (Drawable drawable : getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(filter);
            }
        }

        // 设置背景
        Drawable background = getBackground();
        if (background != null) {
            background.setColorFilter(filter);
        }
    }
}
