/*
 * Runnable that, when its file exists, inserts a MediaStore row for it and then asks the system
 * media scanner to scan the same path; a null or missing file makes it return without doing
 * anything.
 */
package com.dorrorex.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

public final class MediaScanTask implements Runnable {
    final File targetFile;

    public MediaScanTask(File file) {
        targetFile = file;
    }

    @Override
    public final void run() {
        Context context = AppContextHolder.context;
        File file = this.targetFile;
        new StringBuilder(" insert:").append(file);

        if (file == null || !file.exists()) {
            return;
        }

        // The boolean result is ignored, so the scan is requested even when the file was already
        // indexed.
        MediaQuery.insertIntoMediaStore(context, file);
        try {
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        } catch (Exception e) {
        }
    }

}
