/*
 * Builds a full-width popup with one text row per language name, in list order. Tapping a row
 * first dismisses the popup, which runs the dismiss listener that restores the activity window's
 * alpha and clears its dim flag. It then passes the name to listener, if one is set. The popup is
 * focusable and closes on outside touches; showing it and dimming the screen are left to the
 * caller.
 */
package com.ai.vshare.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ai.vshare.events.listener.ResultCallback;
import com.dorrorex.util.CommonUtils;

import java.util.List;

/**
 * Bottom popup listing the languages; a tap closes it and hands the chosen name to listener.
 */
public final class LanguagePopup {
    /**
     * Public and read at tap time, so it can be set after construction; when it is null, a tap
     * only closes the popup.
     */
    public ResultCallback listener;
    public PopupWindow popupWindow;

    public LanguagePopup(final Context context, List<String> languages) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        for (final String language : languages) {
            TextView item = new TextView(context);
            item.setText(language);
            item.setTextSize(16);
            item.setTextColor(0xFF212121);
            item.setPadding(CommonUtils.dpToPx(16), CommonUtils.dpToPx(12), CommonUtils.dpToPx(16), CommonUtils.dpToPx(12));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // popupWindow is read when the row is tapped, by which time the constructor
                    // has assigned it.
                    popupWindow.dismiss();
                    if (listener != null) {
                        listener.accept(language);
                    }
                }
            });
            list.addView(item);
        }
        popupWindow = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set together with outside-touchable so that a touch outside the
        // popup closes it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        // undoes the dimming the screen applied when it showed the popup
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // A non-activity context has no window to restore, so dismissal then does nothing
                // more.
                if (context instanceof Activity) {
                    WindowManager.LayoutParams attributes = ((Activity) context).getWindow().getAttributes();
                    attributes.alpha = 1.0F;
                    ((Activity) context).getWindow().setAttributes(attributes);
                    ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
            }
        });
    }
}
