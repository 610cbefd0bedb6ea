package com.ai.vshare.events.listener;

import com.c.a.b.d_2;
import com.imageloader.CacheClearer;

/**
 * Adapter that lets the image-loader library clear its cache through the d_2 singleton.
 */
public final class ImageCacheCleaner implements CacheClearer {
    @Override
    public final void clearImageCache() {
        d_2.a().b();
    }
}
