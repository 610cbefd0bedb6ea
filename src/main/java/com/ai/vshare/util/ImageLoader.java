/*
 * Shows a transfer file's thumbnail in an ImageView. It first looks in DrawableCache, keyed by the
 * file path; otherwise it loads the image on a background thread and applies it on the main
 * thread. The view's R.id.cx tag records which file the view currently belongs to, so a late
 * result for a reused view is dropped.
 */
package com.ai.vshare.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ai.vshare.R;
import com.dorrorex.cache.DrawableCache;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.image.ThumbnailLoader;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.StringUtils;

public final class ImageLoader {
    public static void loadImage(final Context context, TransportFileBean transportFileBean, final ImageView imageView, final String path) {
        final String key = transportFileBean.filePath;
        imageView.setTag(R.id.cx, key);
        final Drawable drawable = (Drawable) DrawableCache.getCache().get(key);
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            return;
        }
        // Clearing the image keeps a recycled view from showing the previous file's picture while
        // this one loads.
        imageView.setImageDrawable(null);
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public final void run() {
                Bitmap bitmap;
                if (!StringUtils.isBlank(path)) {
                    bitmap = ThumbnailLoader.loadDiskThumbnail(path);
                } else {
                    bitmap = null;
                }
                // When there is no thumbnail, including when the path is blank, the APK icon for
                // the file path is tried. The placeholder appears only when that is also null.
                final Drawable loaded = bitmap == null ? FileUtils.getApkIcon(context, key) : new BitmapDrawable(bitmap);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public final void run() {
                        // Skip if the view was recycled for another item meanwhile
                        if (imageView.getTag(R.id.cx) instanceof String && StringUtils.sameContent(key, (String) imageView.getTag(R.id.cx))) {
                            if (loaded != null) {
                                DrawableCache.getCache().put(key, loaded);
                                imageView.setImageDrawable(loaded);
                            } else {
                                // The placeholder is not cached, so a later call tries loading
                                // again.
                                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.b_));
                            }
                        }
                    }
                });
            }
        });
    }
}
