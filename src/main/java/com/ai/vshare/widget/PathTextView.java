/*
 * A TextView that can reserve room at its right edge and draw a chevron there in its current text
 * colour. Enabling the footer widens the right padding by 10dp and disabling it narrows the
 * padding back; the chevron is drawn inside that added padding.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

/**
 * One crumb's label in CrumbPathWidget. With the footer enabled it draws a small ">" after the text
 * to lead on to the next crumb.
 */
public class PathTextView extends TextView {
    private boolean footerEnabled;
    private final Paint footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PathTextView(Context context) {
        super(context);
        footerPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 1.5f);
        footerPaint.setStyle(Paint.Style.STROKE);
    }

    public void setFooterEnable(boolean enabled) {
        // Only a real change touches the padding, so repeated calls with the same value do not add
        // or remove 10dp again.
        if (footerEnabled != enabled) {
            footerEnabled = enabled;
            int footerWidth = (int) (getResources().getDisplayMetrics().density * 10);
            setPadding(getPaddingLeft(), getPaddingTop(),
                    enabled ? getPaddingRight() + footerWidth : getPaddingRight() - footerWidth, getPaddingBottom());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (footerEnabled) {
            float size = getResources().getDisplayMetrics().density * 4;
            // With 10dp reserved and size 4dp, the chevron spans from 4dp to 8dp into the right
            // padding, centred vertically.
            float x = getWidth() - getPaddingRight() + size;
            float y = getHeight() / 2f;
            footerPaint.setColor(getCurrentTextColor());
            canvas.drawLine(x, y - size, x + size, y, footerPaint);
            canvas.drawLine(x + size, y, x, y + size, footerPaint);
        }
    }
}
