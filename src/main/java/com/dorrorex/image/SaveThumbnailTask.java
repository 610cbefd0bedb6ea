/*
 * Writes a bitmap as PNG into the thumbnail directory. The data goes first to a .tmp file beside
 * the target, which is then renamed to the path getThumbnailPath gives for the same file name.
 */
package com.dorrorex.image;

import android.graphics.Bitmap;

import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 1. 确保缓存目录存在
 *
 * 2. 把bitmap保存到指定目录
 */

public final class SaveThumbnailTask implements Runnable {

    private final Bitmap bitmap;

    private final String fileName;

    public SaveThumbnailTask(String fileName, Bitmap bitmap) {
        this.fileName = fileName;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        FileOutputStream fos = null;
        String cacheDir = ThumbnailLoader.getThumbnailDir();
        String tmpPath = cacheDir + File.separator + fileName + ".tmp";
        String path = ThumbnailLoader.getThumbnailPath(fileName);
        try {
            File folder = new File(cacheDir);
            if (!folder.exists()) {
                // mkdirs also creates missing parents; its result is not checked, so a failure
                // shows up as FileNotFoundException when the stream opens.
                folder.mkdirs();
            }
            fos = new FileOutputStream(tmpPath);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (FileNotFoundException impossible) {

        } catch (IOException e) {

        } finally {
            IoUtils.closeQuietly(fos);
        }
        CommonUtils.renameFile(tmpPath, path);
    }
}
