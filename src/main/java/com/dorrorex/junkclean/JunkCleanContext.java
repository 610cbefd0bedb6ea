package com.dorrorex.junkclean;

import android.content.Context;

import com.dorrorex.util.AppContextHolder;

/**
 * The application context the junk engine works with.
 */
public final class JunkCleanContext {
    public static Context get() {
        // Reads the holder at each call, so it returns whatever context was set last.
        return AppContextHolder.context;
    }
}
