/*
 * Base runnable that loads one bitmap into an ImageView. run checks the cache, calls the subclass
 * decoder on a miss, stores any non-null result, then posts the display to the main thread. At
 * display time the view's image_id tag must still equal key, so a recycled view now bound to
 * another item keeps its own image.
 */
package com.dorrorex.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dorrorex.SwofResources;

/**
 * 用于加载图片的Task。具体加载图片的逻辑包含在子类中
 */

public abstract class ImageLoadTask implements Runnable {

    protected String key;
    protected ImageView imageView;
    /**
     * Can be set from another thread, but it is read only at the start of run, so a decode already
     * under way still finishes and displays.
     */
    public volatile boolean cancelled;

    public ImageLoadTask(ImageView imageView, String key) {
        cancelled = false;
        this.imageView = imageView;
        this.key = key;
    }

    @Override
    public void run() {
        if (!cancelled) {
            try {
                Bitmap bitmap = loadFromCache(key);
                if (bitmap == null) {
                    bitmap = decodeBitmap();
                    if (bitmap != null) {
                        saveToCache(key, bitmap);
                    }
                }
                showBitmap(bitmap);
            } catch (Exception e) {
            }
        }
    }

    protected Bitmap loadFromCache(String key) {
        return BitmapCache.getBitmap(key);
    }

    protected void saveToCache(String key, Bitmap bitmap) {
        BitmapCache.putBitmap(key, bitmap);
    }

    protected abstract Bitmap decodeBitmap();

    protected void showBitmap(final Bitmap bitmap) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                if (key.equals(imageView.getTag(SwofResources.ViewIds.image_id))) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }
}
