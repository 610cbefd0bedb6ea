package com.ai.vshare.events.listener;

import com.imageloader.CacheClearer;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Adapter that lets the image-loader library clear its cache through the ImageLoader singleton.
 */
public final class ImageCacheCleaner implements CacheClearer {
    @Override
    public final void clearImageCache() {
        ImageLoader.getInstance().clearMemoryCache();
    }
}
