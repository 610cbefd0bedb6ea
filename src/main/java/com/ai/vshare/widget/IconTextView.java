/*
 * A TextView that can force its compound drawables to a fixed size taken from XML attributes and,
 * when horizontal centring is on, shifts its drawing so that the left drawable and the text are
 * centred together. The constructor reads the attributes and sets the drawable bounds once. onDraw
 * translates the canvas before TextView draws.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ai.vshare.Styleables;

public class IconTextView extends TextView {
    private boolean gravityHorizontal;
    private int iconHeight;
    private int iconWidth;

    public IconTextView(Context context) {
        this(context, null);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.Styleable.IconTextView);
        int indexCount = typedArray.getIndexCount();
        // Only attributes actually set in XML are visited; index 1 is the width, 0 the height and
        // 2 the centring flag.
        for (int i = 0; i < indexCount; i++) {
            int index = typedArray.getIndex(i);
            if (index == 1) {
                this.iconWidth = (int) typedArray.getDimension(index, 0.0f);
            } else if (index == 0) {
                this.iconHeight = (int) typedArray.getDimension(index, 0.0f);
            } else if (index == 2) {
                this.gravityHorizontal = typedArray.getBoolean(index, false);
            }
        }
        // Bounds are applied only when both sizes are positive; setCompoundDrawables keeps these
        // explicit bounds instead of using intrinsic sizes.
        if (this.iconWidth > 0 && this.iconHeight > 0) {
            Drawable[] compoundDrawables = getCompoundDrawables();
            for (Drawable drawable : compoundDrawables) {
                if (drawable != null) {
                    drawable.setBounds(0, 0, this.iconWidth, this.iconHeight);
                }
            }
            setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
        }
        typedArray.recycle();
    }

    /**
     * These setters only store values; the bounds are applied only in the constructor, and nothing
     * is invalidated here.
     */
    public void setIconWidth(int iconWidth) {
        this.iconWidth = iconWidth;
    }

    public void setIconHeight(int iconHeight) {
        this.iconHeight = iconHeight;
    }

    public void setIsGravityHorizontal(boolean gravityHorizontal) {
        this.gravityHorizontal = gravityHorizontal;
    }

    protected void onDraw(Canvas canvas) {
        float width;
        if (this.gravityHorizontal) {
            Drawable[] compoundDrawables = getCompoundDrawables();
            // Only a left drawable triggers the shift; otherwise the text draws at its normal
            // position.
            if (!(compoundDrawables == null || compoundDrawables[0] == null)) {
                float textWidth = getPaint().measureText(getText().toString());
                float contentWidth = textWidth + ((float) compoundDrawables[0].getIntrinsicWidth());
                int compoundDrawablePadding = getCompoundDrawablePadding();
                // The leftover width is split evenly; e.g. a view 300 wide, text 100, icon 40 and
                // padding 10 gives (300 - 150) / 2 = 75. The icon's intrinsic width is used here,
                // not iconWidth.
                width = (((float) getWidth()) - (((float) compoundDrawablePadding) + contentWidth)) / 2.0f;
                canvas.translate(width, 0.0f);
            }
        }
        super.onDraw(canvas);
    }
}
