/*
 * Finds junk on each storage volume, one category per call. It uses a depth-limited walk for cache
 * folders, APK files and empty folders, and it also checks the Android/data and Android/obb
 * folders of apps that are not installed and the cache folders of apps used in the last day.
 * startScan runs scan on the thread pool, stores the result through JunkDataManager.putResult and
 * then tells the listener. tasks holds the scans still running, so isScanning stays true until
 * each has stored its result. Every item found starts out selected, and a category's size is the
 * sum of its items over all volumes.
 */
package com.dorrorex.junkclean.manager;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ai.vshare.concurrent.ThreadPools;
import com.dorrorex.junkclean.JunkCleanContext;
import com.dorrorex.junkclean.constant.Categories;
import com.dorrorex.junkclean.model.JunkCategoryInfo;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.StorageVolumes;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * Scans the storage volumes for one junk category at a time, each scan on the thread pool.
 */
public final class ScanTaskManager {
    /** Told on the scanning thread when a category's scan is over. */
    public interface ScanListener {
        void onScanFinished(JunkCategoryInfo info);
    }

    private static final ScanTaskManager INSTANCE = new ScanTaskManager();
    /** Folders that every phone has; they are never reported as empty folders. */
    private static final Set<String> STANDARD_DIRS = new HashSet<>(Arrays.asList("alarms", "android",
            "dcim", "documents", "download", "movies", "music", "notifications", "pictures",
            "podcasts", "ringtones", "audiobooks", "recordings"));
    /**
     * walk lists folders down to depth 8, where the volume root is depth 0; anything deeper is not
     * looked into.
     */
    private static final int MAX_DEPTH = 8;

    /** The scans not yet finished. */
    public final List<Future<?>> tasks = new CopyOnWriteArrayList<>();

    public static ScanTaskManager getInstance() {
        return INSTANCE;
    }

    public void startScan(final int category, final ScanListener listener) {
        // A one-element array lets the task reach its own Future, which exists only once submit
        // returns.
        final Future<?>[] holder = new Future<?>[1];
        // The submitting thread holds this lock until the Future is stored and added to tasks, and
        // the task takes the same lock before removing it. A scan that ends at once therefore
        // cannot try to remove its Future before it was added.
        synchronized (holder) {
            holder[0] = ThreadPools.getFixedExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    JunkCategoryInfo info = scan(category);
                    JunkDataManager.putResult(info);
                    synchronized (holder) {
                        tasks.remove(holder[0]);
                    }
                    // By now the result is stored and this scan is out of tasks, so the listener
                    // can read the category from JunkDataManager.
                    if (listener != null) {
                        listener.onScanFinished(info);
                    }
                }
            });
            tasks.add(holder[0]);
        }
    }

    public boolean isScanning() {
        return !tasks.isEmpty();
    }

    static JunkCategoryInfo scan(int category) {
        JunkCategoryInfo info = new JunkCategoryInfo(category);
        // Items from all volumes go into one info, and the size is summed once after every volume
        // is done.
        for (String root : StorageVolumes.getInstance().paths) {
            File rootDir = new File(root);
            switch (category) {
                case Categories.CACHE:
                case Categories.APK:
                case Categories.EMPTY_FOLDER:
                    walk(rootDir, rootDir, 0, category, info);
                    break;
                case Categories.RESIDUAL:
                    scanResidual(rootDir, info);
                    break;
                case Categories.USAGE:
                    scanRecentApps(rootDir, info);
                    break;
            }
        }
        for (TransportFileBean item : info.items) {
            info.size += item.fileSize;
        }
        return info;
    }

    private static void walk(File root, File dir, int depth, int category, JunkCategoryInfo info) {
        File[] children = dir.listFiles();
        if (children == null || depth > MAX_DEPTH) {
            return;
        }
        for (File child : children) {
            String name = child.getName();
            if (child.isDirectory()) {
                // App folders under Android/ are the residual and recent-app categories' part.
                if (depth == 0 && "Android".equalsIgnoreCase(name)) {
                    continue;
                }
                // A folder named cache or .cache, in any letter case, is taken whole and not
                // walked into, so cache folders inside it are not reported again.
                if (category == Categories.CACHE && ("cache".equalsIgnoreCase(name) || ".cache".equalsIgnoreCase(name))) {
                    addFolder(root, child, category, info, false);
                } else if (category == Categories.EMPTY_FOLDER && !(depth == 0 && STANDARD_DIRS.contains(name.toLowerCase()))
                        && isEmptyFolder(child)) {
                    addFolder(root, child, category, info, true);
                } else {
                    walk(root, child, depth + 1, category, info);
                }
            } else if (category == Categories.APK && name.toLowerCase().endsWith(".apk")) {
                TransportFileBean item = newItem(child, name, category);
                item.fileSize = child.length();
                item.count = 1;
                info.items.add(item);
            }
        }
    }

    /** Folders under Android/data and Android/obb whose app is not installed. */
    private static void scanResidual(File root, JunkCategoryInfo info) {
        PackageManager pm = JunkCleanContext.get().getPackageManager();
        for (String sub : new String[]{"Android/data", "Android/obb"}) {
            File[] apps = new File(root, sub).listFiles();
            if (apps == null) continue;
            for (File app : apps) {
                if (!app.isDirectory()) continue;
                try {
                    // getApplicationInfo throws NameNotFoundException for a package that is not
                    // installed, and that is what marks the folder as residual.
                    pm.getApplicationInfo(app.getName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    addFolder(root, app, Categories.RESIDUAL, info, true);
                }
            }
        }
    }

    /** Cache folders of the apps the usage-stats service reports as used in the last day. */
    private static void scanRecentApps(File root, JunkCategoryInfo info) {
        // Below API level 22 this category finds nothing.
        if (Build.VERSION.SDK_INT < 22) {
            return;
        }
        Context context = JunkCleanContext.get();
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Looks back 24 hours, that is 86,400,000 ms, from now.
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - 24L * 3600 * 1000, now);
        if (stats == null) {
            return;
        }
        Set<String> seen = new HashSet<>();
        PackageManager pm = context.getPackageManager();
        for (UsageStats stat : stats) {
            String pkg = stat.getPackageName();
            // Stats can hold several entries for one package. The seen set keeps one item per
            // package, and this app's own package is left out.
            if (pkg == null || pkg.equals(context.getPackageName()) || !seen.add(pkg)) continue;
            File cache = new File(root, "Android/data/" + pkg + "/cache");
            // A folder with a size above zero holds at least one file, so addFolder adds the item
            // and the name set on it below shows in the list.
            if (folderSize(cache) <= 0) continue;
            TransportFileBean item = addFolder(root, cache, Categories.USAGE, info, false);
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
                item.fileName = String.valueOf(pm.getApplicationLabel(appInfo));
            } catch (PackageManager.NameNotFoundException e) {
                item.fileName = pkg;
            }
        }
    }

    private static TransportFileBean addFolder(File root, File folder, int category, JunkCategoryInfo info, boolean allowEmpty) {
        long[] sizeAndCount = new long[2];
        measure(folder, sizeAndCount);
        // An empty folder is skipped unless allowEmpty is set; the bean returned in that case is
        // not in info.items.
        if (!allowEmpty && sizeAndCount[1] == 0) {
            return new TransportFileBean();
        }
        // Example: root /storage/emulated/0 and folder /storage/emulated/0/Foo/cache give
        // /Foo/cache, and the leading slash is cut to leave Foo/cache.
        String relative = folder.getAbsolutePath().substring(root.getAbsolutePath().length());
        TransportFileBean item = newItem(folder, relative.startsWith("/") ? relative.substring(1) : relative, category);
        item.fileSize = sizeAndCount[0];
        item.count = (int) sizeAndCount[1];
        info.items.add(item);
        return item;
    }

    private static TransportFileBean newItem(File file, String name, int category) {
        TransportFileBean item = new TransportFileBean();
        item.filePath = file.getAbsolutePath();
        item.fileName = name;
        item.type = category;
        item.isSelected = true;
        return item;
    }

    private static boolean isEmptyFolder(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return false;
        for (File child : children) {
            // A folder counts as empty when all it holds, at any depth, is empty folders. One file
            // anywhere makes it not empty, and a folder that cannot be listed is not empty either.
            if (!child.isDirectory() || !isEmptyFolder(child)) return false;
        }
        return true;
    }

    private static long folderSize(File dir) {
        long[] sizeAndCount = new long[2];
        measure(dir, sizeAndCount);
        return sizeAndCount[0];
    }

    private static void measure(File file, long[] sizeAndCount) {
        File[] children = file.listFiles();
        // listFiles is null for a plain file or for something that cannot be listed. Only plain
        // files add their length and one to the count, while an empty folder adds nothing.
        if (children == null) {
            if (file.isFile()) {
                sizeAndCount[0] += file.length();
                sizeAndCount[1]++;
            }
            return;
        }
        for (File child : children) {
            measure(child, sizeAndCount);
        }
    }
}
