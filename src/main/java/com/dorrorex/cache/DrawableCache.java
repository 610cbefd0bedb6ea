package com.dorrorex.cache;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * Icons and thumbnails already loaded for the file lists, by file path (util/ImageLoader).
 */
public final class DrawableCache {
    /**
     * Holds at most 128 drawables, counted one each whatever their size; the least recently used
     * goes first.
     */
    private static final LruCache<String, Drawable> cache = new LruCache<>(128);

    public static LruCache<String, Drawable> getCache() {
        return cache;
    }
}
