/*
 * Adds a status-bar-sized tint view to an activity's decor view when the window's status bar is
 * translucent. The constructor reads the theme attribute and the window flag, measures the status
 * bar, and on that condition creates a translucent black view pinned to the top. The view is added
 * hidden (GONE), and nothing here makes it visible, so showing it is left to whoever holds
 * tintView.
 */
package com.dorrorex.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public final class StatusBarTint {
    public static final class StatusBarInfo {
        final int height;

        /**
         * The height comes from the framework dimen "status_bar_height"; getIdentifier returns 0
         * when it is missing, and the height then stays 0.
         */
        private StatusBarInfo(Activity activity) {
            Resources resources = activity.getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            height = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
        }
    }

    private final StatusBarInfo dimens;

    View tintView;

    boolean navTranslucent;

    boolean statusTranslucent;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public StatusBarTint(Activity activity) {
        Window window = activity.getWindow();
        ViewGroup decorViewGroup = (ViewGroup) window.getDecorView();
        // Before KitKat statusTranslucent stays false, so no tint view is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TypedArray typedArray = activity.obtainStyledAttributes(new int[]{
                    android.R.attr.windowTranslucentStatus,
                    android.R.attr.windowTranslucentNavigation
            });
            try {
                // Only index 0, the translucent status attribute, is read from the requested
                // attributes.
                statusTranslucent = typedArray.getBoolean(0, false);
            } finally {
                typedArray.recycle();
            }

            WindowManager.LayoutParams params = window.getAttributes();
            // A translucent-status flag set on the window in code also counts, even when the theme
            // does not request it.
            if ((params.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0) {
                statusTranslucent = true;
            }
        }

        dimens = new StatusBarInfo(activity);

        if (statusTranslucent) {
            tintView = new View(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimens.height);
            params.gravity = Gravity.TOP;
            tintView.setLayoutParams(params);
            // An alpha of 0x99 makes the black about 60% opaque, darkening whatever content lies
            // under the status bar.
            tintView.setBackgroundColor(0x99000000);
            tintView.setVisibility(View.GONE);
            decorViewGroup.addView(tintView);
        }
    }
}
