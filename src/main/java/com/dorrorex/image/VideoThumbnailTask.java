/*
 * Finds a video thumbnail in a fixed order. For a transfer task whose source file is missing, it
 * first tries a memory or disk thumbnail saved under the task id. Next come the media store's
 * video thumbnail, the thumbnail memory pool, a frame taken from the video, and finally a built-in
 * video icon. decodeBitmap may rewrite the inherited key to the task id, which changes the key
 * that run later uses for saveToCache and for the tag check in showBitmap.
 */
package com.dorrorex.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.dorrorex.SwofResources;
import com.dorrorex.cache.ThumbnailMemoryPool;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.model.TransportTask;
import com.dorrorex.util.FileUtils;

/**
 * 加载视频缩略图，优先从本地缩略图缓存加载，再从系统数据库查询，最后从视频生成
 */

public class VideoThumbnailTask extends ImageLoadTask {
    public TransportFileBean item;

    public VideoThumbnailTask(TransportFileBean item, ImageView imageView, String key) {
        super(imageView, key);
        this.item = item;
    }

    @Override
    protected final Bitmap decodeBitmap() {
        Bitmap thumbnail = null;
        // Here key is treated as the video's file path; when that file is gone and the item is a
        // TransportTask, the thumbnail saved under the task id is tried.
        if (!FileUtils.fileExists(key) && item instanceof TransportTask) {
            String id = String.valueOf(((TransportTask)item).getTaskId());
            if (FileUtils.fileExists(ThumbnailLoader.getThumbnailPath(id))) {
                key = id;
                thumbnail = BitmapCache.getBitmap(key);
                if (thumbnail != null) {
                    return thumbnail;
                }
                thumbnail = ThumbnailLoader.loadDiskThumbnail(key);
                if (thumbnail != null) {
                    BitmapCache.putBitmap(key, thumbnail);
                    return thumbnail;
                }
            }
        }
        // 尝试从系统读取storeId
        thumbnail = ThumbnailLoader.queryVideoThumbnail(item.mediaStoreId);
        if (thumbnail == null) {
            // 尝试从缩略图池读取
            thumbnail = ThumbnailMemoryPool.getInstance().getBitmap(key, imageView);
            if (thumbnail != null) {
                return thumbnail;
            }
            try {
                thumbnail = ThumbnailUtils.createVideoThumbnail(key, MediaStore.Video.Thumbnails.MINI_KIND);
            } catch (OutOfMemoryError ignored) {
                // 内存不足情况下清cache重试一次
                BitmapCache.clearCache();
                thumbnail = ThumbnailUtils.createVideoThumbnail(key, MediaStore.Video.Thumbnails.MINI_KIND);
            }
            if (thumbnail == null) {
                // The icon is returned, and run then caches it under key in BitmapCache, but it is
                // not added to the memory pool.
                thumbnail = BitmapFactory.decodeResource(imageView.getResources(),
                    SwofResources.DrawableIds.swof_icon_video);
            } else {
                // 把视频缩略图缓存起来
                ThumbnailMemoryPool.getInstance().putBitmap(key, thumbnail);
            }
        }
        return thumbnail;
    }
}
