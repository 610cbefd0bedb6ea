package com.imageloader;

/**
 * Clears the host app's image cache when the share screens close (SdkConfig.cacheCleaner).
 */
public interface CacheClearer {
    /**
     * Called by the share SDK; the host decides what to clear.
     */
    void clearImageCache();
}
