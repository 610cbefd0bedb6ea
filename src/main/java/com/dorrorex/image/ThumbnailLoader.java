/*
 * Static helpers that find or build thumbnails. Sources are the media store's image thumbnail
 * path, the video thumbnails table, a memory pool, a frame taken from a video file, or a private
 * directory under the configured cache dir. loadThumbnail, queryVideoThumbnail and
 * loadDiskThumbnail return null when an exception occurs. The directory path is shared with
 * SaveThumbnailTask, which writes the files that loadDiskThumbnail reads.
 */
package com.dorrorex.image;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.dorrorex.SwofManager;
import com.dorrorex.cache.ThumbnailMemoryPool;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.MediaQuery;
import com.dorrorex.util.StringUtils;

import java.io.File;

/**
 * 缩略图加载工具，包括系统缩略图查询和本地缩略图缓存目录
 */

public final class ThumbnailLoader {
    public static Bitmap loadThumbnail(int mediaId, String srcPath) {
        Bitmap thumbnail = null;
        try {
            String thumbnailPath = MediaQuery.thumbnailPathFor(AppContextHolder.context, mediaId);
            if (!StringUtils.isBlank(thumbnailPath)) {
                // An existing thumbnail is decoded with bounds of -1, -1, while the source image
                // is decoded toward a 60 dp by 60 dp target.
                thumbnail = CommonUtils.decodeSampledFile(thumbnailPath, -1, -1);
            } else {
                thumbnail = CommonUtils.decodeSampledFile(srcPath, CommonUtils.dpToPx(60.0F),
                    CommonUtils.dpToPx(60.0F));
            }
        } catch (Exception ex) {
        }
        return thumbnail;
    }

    /**
     * 从系统数据库查询视频缩略图
     */
    public static Bitmap queryVideoThumbnail(int videoId) {
        Cursor cursor = null;
        try {
            String[] projection = new String[] {
                MediaStore.Video.Thumbnails.DATA
            };
            // The id is an int concatenated into the selection, so no selection arguments are
            // needed.
            String selection = "video_id=" + videoId;
            ContentResolver cr = AppContextHolder.context.getContentResolver();
            cursor = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection,
                selection, null, null);
            // Only the first matching row is read; if query returns a null cursor, the
            // NullPointerException is caught and null is returned.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                String path = cursor.getString(columnIndex);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves memory
                // and drops alpha.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                return bitmap;
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 1. 尝试从系统数据库查询缓存缩略图
     *
     * 2. 未命中则尝试从缩略图池读取
     *
     * 3. 尝试从视频生成缩略图
     */
    public static Bitmap loadThumbnailOrCreate(int magId, String path) {
        Bitmap thumbnail = queryVideoThumbnail(magId);
        if (thumbnail == null) {
            thumbnail = ThumbnailMemoryPool.getInstance().getBitmap(path);
            if (thumbnail == null) {
                try {
                    thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                } catch (OutOfMemoryError ignored) {
                    // 内存不足情况下清cache重试一次
                    BitmapCache.clearCache();
                    // A second OutOfMemoryError here is not caught and reaches the caller.
                    thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                }
            }
        }
        return thumbnail;
    }

    static String getThumbnailDir() {
        String cacheDir = SwofManager.getInstance().getConfig().cacheDir;
        // For example, a cacheDir of /data/x gives /data/x/.ucThumb.
        return cacheDir + File.separator + ".ucThumb";
    }

    public static Bitmap loadDiskThumbnail(String url) {
        Bitmap bitmap = null;
        try {
            bitmap = CommonUtils.decodeSampledFile(getThumbnailPath(url), 0, 0);
        } catch (Exception ignore) {
        }
        return bitmap;
    }

    public static String getThumbnailPath(String url) {
        // url is used unchanged as the file name; VideoThumbnailTask passes a task id such as 42,
        // which gives <cacheDir>/.ucThumb/42.
        return getThumbnailDir() + File.separator + url;
    }
}
