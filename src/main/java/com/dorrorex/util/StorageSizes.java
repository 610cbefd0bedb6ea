package com.dorrorex.util;

import android.os.StatFs;

/**
 * Total and free bytes of a storage volume, read with StatFs; 0 when the path can't be read.
 */
public final class StorageSizes {
    /**
     * Internal and external totals are read the same way; only the caller's path differs.
     */
    public static long getInternalTotalSize(String path) {
        return getTotalSize(path);
    }

    public static long getExternalTotalSize(String path) {
        return getTotalSize(path);
    }

    public static long getFreeSize(String path) {
        try {
            // Any failure, such as a missing path, reads as 0 bytes free.
            return new StatFs(path).getAvailableBytes();
        } catch (Exception e) {
            return 0L;
        }
    }

    private static long getTotalSize(String path) {
        try {
            return new StatFs(path).getTotalBytes();
        } catch (Exception e) {
            return 0L;
        }
    }
}
