/*
 * Loads a gallery item's image into a view. It asks the media store for the item's thumbnail file,
 * decodes it at about the view's size, and caches it under the thumbnail path, not the source
 * path. When no bitmap results, display falls back to the configured ImageDisplayer with the
 * source path. The thumbnailPath field passes state from loadFromCache to decodeBitmap and
 * saveToCache, which relies on run calling loadFromCache first.
 */
package com.dorrorex.image;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.imageloader.ImageDisplayer;
import com.dorrorex.SwofManager;
import com.dorrorex.SwofResources;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.MediaQuery;

import java.io.File;

/**
 * 图库图片加载Task
 */

public final class ThumbnailLoadTask extends ImageLoadTask {
    private int mediaId;

    private String thumbnailPath;

    public ThumbnailLoadTask(ImageView imageView, String path, int mediaId) {
        super(imageView, path);
        this.mediaId = mediaId;
    }

    @Override
    protected final Bitmap loadFromCache(String key) {
        Bitmap bitmap = null;
        thumbnailPath = MediaQuery.thumbnailPathFor(AppContextHolder.context, mediaId);
        if (thumbnailPath != null) {
            File file = new File(thumbnailPath);
            // A media-store entry whose file is gone counts as no thumbnail, so decodeBitmap
            // returns null and the external loader takes over.
            if (!file.exists()) {
                new StringBuilder("ThumbnailPath:").append(thumbnailPath).append(" not exist");
                thumbnailPath = null;
            } else {
                bitmap = super.loadFromCache(thumbnailPath);
            }
        }
        return bitmap;
    }

    @Override
    protected final void saveToCache(String key, Bitmap bitmap) {
        if (thumbnailPath != null && bitmap != null) {
            super.saveToCache(thumbnailPath, bitmap);
        }
    }

    @Override
    protected final Bitmap decodeBitmap() {
        Bitmap bitmap = null;
        try {
            if (thumbnailPath != null) {
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                int width = imageView.getWidth();
                int height = imageView.getHeight();
                // Before layout, getWidth and getHeight return 0, so the declared layout size is
                // used instead; that can be a negative constant such as MATCH_PARENT (-1).
                if (width <= 0) {
                    width = params.width;
                }
                if (height <= 0) {
                    height = params.height;
                }
                bitmap = CommonUtils.decodeSampledFile(thumbnailPath, width, height);
            }
        } catch (OutOfMemoryError r) {
        } catch (Throwable t) {
        }

        return bitmap;
    }

    @Override
    protected final void showBitmap(final Bitmap bitmap) {
        // Null means there was no thumbnail file or the decode failed; the external loader then
        // shows the source path, under the same tag check.
        if (bitmap == null) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    if (key.equals(imageView.getTag(SwofResources.ViewIds.image_id))) {
                        ImageDisplayer loader = SwofManager.getInstance().getConfig().imageLoader;
                        if (loader != null) {
                            loader.displayImage(imageView, key);
                        }
                    }
                }
            });
        } else {
            super.showBitmap(bitmap);
        }
    }

}
