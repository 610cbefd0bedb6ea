/*
 * A white popup sized to its content, whose content is a vertical LinearLayout that callers fill
 * through container. It is focusable and closes on outside touches.
 */
package com.ai.vshare.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Drop-down menu: callers add their item views to container and show it under a button.
 */
public class MenuPopup extends PopupWindow {
    public final Context context;
    public final LinearLayout container;
    private final Window window;

    public MenuPopup(Activity activity, Window window) {
        super(activity);
        this.context = activity;
        this.window = window;
        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        setContentView(container);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that touches outside the popup dismiss it.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
        setOutsideTouchable(true);
    }
}
