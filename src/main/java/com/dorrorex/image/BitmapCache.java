/*
 * Holds decoded bitmaps in one process-wide LRU cache keyed by URL or path, sized by bytes, so the
 * least recently used entries drop once the total passes 20 MiB (20,971,520 bytes).
 */
package com.dorrorex.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 缓存加载过的图片
 */

public final class BitmapCache {
    private static LruCache<String, Bitmap> cache;

    public static void putBitmap(String url, Bitmap bitmap) {
        // LruCache rejects null keys and values, so nulls are skipped here instead.
        if (null != url && null != bitmap) {
            cache.put(url, bitmap);
        }
    }

    public static Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    public static void clearCache() {
        if (cache != null) {
            cache.evictAll();
        }
    }

    static {
        int maxSize = 20 * 1024 * 1024;
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected final int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }
    // 20M 缓存限制
}
