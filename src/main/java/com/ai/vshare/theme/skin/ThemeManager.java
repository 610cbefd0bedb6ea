package com.ai.vshare.theme.skin;

import android.graphics.drawable.Drawable;

import com.dorrorex.util.AppContextHolder;

/**
 * The app's skin: gives the colour or drawable a screen should use for a resource. The app ships
 * one skin, its own resources.
 */
public class ThemeManager {
    private static final ThemeManager INSTANCE = new ThemeManager();

    public static ThemeManager getInstance() {
        return INSTANCE;
    }

    public int getColor(int colorRes) {
        // Needs AppContextHolder.context set before the first lookup. An unknown id throws
        // Resources.NotFoundException.
        return AppContextHolder.context.getResources().getColor(colorRes);
    }

    public Drawable getDrawable(int drawableRes) {
        return AppContextHolder.context.getResources().getDrawable(drawableRes);
    }
}
