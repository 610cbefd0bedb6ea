package com.dorrorex.junkclean.constant;

/**
 * Junk categories: folders named cache, leftover APK files, empty folders, residual folders of
 * uninstalled apps, and the caches of recently used apps (needs usage access).
 */
public final class Categories {
    public static final int CACHE = 0;
    public static final int APK = 1;
    public static final int EMPTY_FOLDER = 2;
    public static final int RESIDUAL = 3;
    public static final int USAGE = 4;

    /**
     * The values are also the keys of the result map, which is sorted by them.
     */
    public static final int[] ALL = {CACHE, APK, EMPTY_FOLDER, RESIDUAL, USAGE};
}
