package com.ai.vshare.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.ImageView;

import com.c.a.a.a.b.b;
import com.c.a.b.a.d;
import com.c.a.b.a.g;
import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.c.a.b.e_2;
import com.c.a.c.c;
import com.c.a.c.d$1;
import com.imageloader.ImageDisplayer;

/**
 * Configures the d_2 loader singleton once per construction and shows images with fixed display
 * options.
 */
public final class ImageLoader implements ImageDisplayer {
    private c_2 displayOptions;

    public ImageLoader(Context context) {
        e_2.a_2 builder = new e_2.a_2(context);
        // Warning only; the setting is still applied.
        if (!(builder.c == null && builder.d == null)) {
            c.c("threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
        }
        builder.h = 1;
        builder.i = true;
        if (builder.o != null) {
            c.c("diskCache(), diskCacheSize() and diskCacheFileCount calls overlap each other");
        }
        // Disk cache limit of 50 MB (50 * 1024 * 1024 bytes).
        builder.l = 52428800L;
        int i = g.b;
        if (!(builder.c == null && builder.d == null)) {
            c.c("threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
        }
        builder.j = i;
        d_2 loader = d_2.a();
        // Builds default executors only when none were supplied; e and f record that custom ones
        // were given.
        if (builder.c == null) {
            builder.c = com.c.a.b.a_2.a(builder.g_3, builder.h, builder.j);
        } else {
            builder.e = true;
        }
        if (builder.d == null) {
            builder.d = com.c.a.b.a_2.a(builder.g_3, builder.h, builder.j);
        } else {
            builder.f = true;
        }
        if (builder.o == null) {
            if (builder.p == null) {
                builder.p = new b();
            }
            builder.o = com.c.a.b.a_2.a(builder.b, builder.p, builder.l, builder.m);
        }
        if (builder.n == null) {
            Context appContext = builder.b;
            int memoryCacheSize = builder.k;
            // Zero means no explicit size. Example: a memory class of 64 MB gives 64 * 1048576 / 8
            // = 8388608 bytes.
            if (memoryCacheSize == 0) {
                // Default memory cache size: an eighth of the available memory class
                ActivityManager activityManager = (ActivityManager) appContext.getSystemService("activity");
                int memoryClass = activityManager.getMemoryClass();
                // Flag 0x100000 is ApplicationInfo.FLAG_LARGE_HEAP; getLargeMemoryClass exists
                // only from API 11.
                if (Build.VERSION.SDK_INT >= 11 && (appContext.getApplicationInfo().flags & 0x100000) != 0) {
                    memoryClass = activityManager.getLargeMemoryClass();
                }
                memoryCacheSize = memoryClass * 1048576 / 8;
            }
            builder.n = new com.c.a.a.b.a.b(memoryCacheSize);
        }
        // i was set true above, so the memory cache is always wrapped here.
        if (builder.i) {
            builder.n = new com.c.a.a.b.a.a_2(builder.n, new d$1());
        }
        if (builder.q == null) {
            builder.q = new com.c.a.b.d.a_2(builder.b);
        }
        if (builder.r == null) {
            builder.r = new com.c.a.b.b.a_2(builder.t);
        }
        if (builder.s == null) {
            builder.s = new c_2.a_2().a();
        }
        // Initialises the global loader; every displayImage call relies on it.
        loader.a(new e_2(builder, (byte) 0));
        c_2.a_2 optionsBuilder = new c_2.a_2();
        optionsBuilder.i = true;
        optionsBuilder.h = true;
        optionsBuilder.g = true;
        optionsBuilder.j = d.e;
        c_2.a_2 configuredOptions = optionsBuilder.a(Bitmap.Config.ARGB_8888);
        configuredOptions.m = true;
        this.displayOptions = configuredOptions.a();
    }

    @Override
    public final void displayImage(ImageView imageView, String str) {
        if (!(str.startsWith("http://") || str.startsWith("https://"))) {
            str = "file://" + str;
        }
        // Views that already carry a tag are rejected rather than loaded into.
        if (imageView.getTag() == null) {
            d_2.a().a(str, new com.c.a.b.e.b(imageView), this.displayOptions, null);
            return;
        }
        throw new IllegalArgumentException("not null tag ");
    }
}
