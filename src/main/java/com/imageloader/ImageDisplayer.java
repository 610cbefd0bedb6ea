package com.imageloader;

import android.widget.ImageView;

/**
 * The host app's image loader, handed to the share SDK through its config (SdkConfig.imageLoader).
 */
public interface ImageDisplayer {
    /**
     * Loads uri into imageView; how it loads and caches is the host's choice.
     */
    void displayImage(ImageView imageView, String uri);
}
