/*
 * A TextView that shrinks its text, one pixel at a time, until the text wrapped at the available
 * width fits the available height or reaches minTextSize. A text change restores the size last set
 * through setTextSize and marks the view for resizing. setText, and onLayout when the bounds
 * changed or a resize is pending, then run autoSize on the space inside the padding.
 * originalTextSize keeps the caller's size, while the size actually drawn may be smaller.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoSizeTextView extends TextView {
    /**
     * Set by text and size changes and cleared by autoSize. onLayout reads it to decide whether to
     * fit the text again.
     */
    private boolean needsResize = false;
    private float maxTextSize = 0;
    /**
     * Compared against getTextSize values, so it is in pixels.
     */
    private float minTextSize = 20;
    private float originalTextSize;
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;
    private boolean addEllipsis = true;

    public AutoSizeTextView(Context context) {
        this(context, null);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Captures the size set by XML or style as the starting size for every fit.
        originalTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        needsResize = true;
        // originalTextSize is 0 until a size is known, so the guard skips restoring a size before
        // that.
        if (originalTextSize > 0) {
            // Going back to the full size first lets a shorter text grow again instead of staying
            // at the size shrunk for a longer one.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            maxTextSize = originalTextSize;
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);

        // Before the first layout, getWidth and getHeight are 0, so autoSize returns at once. The
        // pending flag then makes onLayout do the fit.
        int heightLimit = getHeight() - getPaddingBottom() - getPaddingTop();
        int widthLimit = getWidth() - getPaddingLeft() - getPaddingRight();
        autoSize(widthLimit, heightLimit);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only marks the view. The actual fit happens in the next onLayout.
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        originalTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        originalTextSize = getTextSize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
    }

    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    public void setAddEllipsis(boolean addEllipsis) {
        this.addEllipsis = addEllipsis;
    }

    public boolean getAddEllipsis() {
        return addEllipsis;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || needsResize) {
            // Compound padding also covers compound drawables, unlike the plain padding used in
            // setText.
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            autoSize(widthLimit, heightLimit);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void autoSize(int widthLimit, int heightLimit) {
        CharSequence text = getText();

        if (text == null || text.length() == 0 || heightLimit <= 0 || widthLimit <= 0 ||
                originalTextSize == 0) {
            return;
        }

        // Measuring with a copy keeps the trial sizes off the view's own paint.
        TextPaint textPaintClone = new TextPaint(getPaint());
        float targetTextSize = textPaintClone.getTextSize();
        int textHeight = measureTextHeight(text, textPaintClone, widthLimit, targetTextSize);
        // For example, starting at 40px with a 100px limit and a 120px layout, the size drops to
        // 39, 38 and so on until the height fits or it reaches minTextSize. Math.max keeps it from
        // going below the minimum, so 20.5 becomes 20.
        while ((textHeight > heightLimit) && targetTextSize > minTextSize) {
            targetTextSize = Math.max(targetTextSize - 1, minTextSize);
            textHeight = measureTextHeight(text, textPaintClone, widthLimit, targetTextSize);
        }

        // This call bypasses the override so that originalTextSize keeps the size set by the caller.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
        needsResize = false;
    }

    private int measureTextHeight(CharSequence text, TextPaint workPaint, int widthLimit, float targetTextSize) {
        workPaint.setTextSize(targetTextSize);
        // The height counts every line wrapped at widthLimit, using the stored spacing and
        // including font padding.
        StaticLayout labelLayout = new StaticLayout(text, workPaint, widthLimit, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
        return labelLayout.getHeight();
    }
}
