/*
 * On KitKat and later, hands FrameLayout only the bottom system-window inset, so the layout keeps
 * resizing for the soft keyboard while ignoring the top and side insets.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FixInputBugFrameLayout extends FrameLayout {
    /**
     * Holds the left, top and right insets taken before they are zeroed.
     */
    private int[] insets = new int[4];

    public FixInputBugFrameLayout(Context context) {
        super(context);
    }

    public FixInputBugFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keep only the bottom inset so the layout still resizes for the soft keyboard
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            this.insets[0] = insets.left;
            this.insets[1] = insets.top;
            this.insets[2] = insets.right;

            // The Rect is changed in place, so super sees only the bottom inset.
            insets.left = 0;
            insets.top = 0;
            insets.right = 0;
        }
        return super.fitSystemWindows(insets);
    }

}
