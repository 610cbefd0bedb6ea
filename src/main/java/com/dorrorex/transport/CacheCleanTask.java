/*
 * Deletes everything inside the share-app directory that holds the APK copies.
 */
package com.dorrorex.transport;

import com.dorrorex.util.FileUtils;

import java.io.File;

public final class CacheCleanTask implements Runnable {
    @Override
    public final void run() {
        FileUtils.deleteChildren(new File(FileUtils.getShareAppDir()));
    }
}
