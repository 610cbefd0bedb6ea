/*
 * A process-wide LRU store of decoded video thumbnails keyed by path, bounded by the bitmaps'
 * total byte size rather than by entry count.
 */
package com.dorrorex.cache;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Video thumbnails made by decoding a video, kept in memory by path (8 MB, counted in bitmap bytes).
 */
public final class ThumbnailMemoryPool {
    private static final ThumbnailMemoryPool INSTANCE = new ThumbnailMemoryPool();

    private final LruCache<String, Bitmap> pool = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Sizes entries in bytes to match the 8 MB bound. A 320x240 ARGB_8888 bitmap counts
            // 307,200 bytes, so about 27 such bitmaps fit before the least recently used are
            // evicted.
            return value.getByteCount();
        }
    };

    public static ThumbnailMemoryPool getInstance() {
        return INSTANCE;
    }

    public Bitmap getBitmap(String path) {
        return path == null ? null : pool.get(path);
    }

    /**
     * The view is ignored; this is the same lookup as getBitmap(path).
     */
    public Bitmap getBitmap(String path, ImageView imageView) {
        return getBitmap(path);
    }

    public void clear() {
        pool.evictAll();
    }

    public void putBitmap(String path, Bitmap bitmap) {
        // Null paths and bitmaps are skipped, since LruCache rejects null keys and values.
        if (path != null && bitmap != null) {
            pool.put(path, bitmap);
        }
    }
}
