package com.ai.vshare.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.imageloader.ImageDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Configures the Universal Image Loader singleton once per construction and shows images with
 * fixed display options.
 */
public final class ImageLoader implements ImageDisplayer {
    private DisplayImageOptions displayOptions;

    public ImageLoader(Context context) {
        // Lowest thread priority, one cached size per image, a 50 MB (50 * 1024 * 1024 bytes) disk
        // cache and newest requests first; the memory cache takes its default size, an eighth of
        // the memory class.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(1)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheSize(52428800)
                .tasksProcessingOrder(QueueProcessingType.LIFO);
        // Initialises the global loader; every displayImage call relies on it.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(builder.build());
        this.displayOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .considerExifParams(true)
                .build();
    }

    @Override
    public final void displayImage(ImageView imageView, String str) {
        if (!(str.startsWith("http://") || str.startsWith("https://"))) {
            str = "file://" + str;
        }
        // Views that already carry a tag are rejected rather than loaded into.
        if (imageView.getTag() == null) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(str, new ImageViewAware(imageView), this.displayOptions, null);
            return;
        }
        throw new IllegalArgumentException("not null tag ");
    }
}
