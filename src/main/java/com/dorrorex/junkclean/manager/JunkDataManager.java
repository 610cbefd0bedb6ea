/*
 * Keeps the scan result of each junk category in a map keyed by category and mirrors every scanned
 * item into JunkCache.items. The user's choices live in each item's isSelected flag, which
 * getTotalSelectedSize and cleanSelected read across all categories. Cleaning deletes the selected
 * items one by one. For each item it removes it from both stores and from JunkCache.pendingItems,
 * adds its size to cleanedSize, and tells the listeners; it tells them again at the end.
 */
package com.dorrorex.junkclean.manager;

import com.dorrorex.junkclean.cache.JunkCache;
import com.dorrorex.junkclean.constant.Categories;
import com.dorrorex.junkclean.event.JunkCleanEventManager;
import com.dorrorex.junkclean.event.JunkCleanListener;
import com.dorrorex.junkclean.model.JunkCategoryInfo;
import com.dorrorex.model.TransportFileBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the scan results by category, the user's selection, and deletes the selected items.
 */
public final class JunkDataManager {
    /**
     * The TreeMap keeps categories in numeric order, so iteration goes CACHE, APK, EMPTY_FOLDER,
     * RESIDUAL, USAGE.
     */
    private static final Map<Integer, JunkCategoryInfo> results = new TreeMap<>();
    private static long cleanedSize;

    public static synchronized void putResult(JunkCategoryInfo info) {
        results.put(info.type, info);
        JunkCache cache = JunkCache.getInstance();
        synchronized (JunkCache.class) {
            // Drops this category's old items before adding the new ones, so scanning a category
            // again replaces its items instead of repeating them.
            for (Iterator<TransportFileBean> it = cache.items.iterator(); it.hasNext(); ) {
                if (it.next().type == info.type) it.remove();
            }
            cache.items.addAll(info.items);
        }
    }

    public static synchronized JunkCategoryInfo getResult(int category) {
        return results.get(category);
    }

    public static synchronized void clearScanResult() {
        results.clear();
    }

    public static synchronized void setSelected(TransportFileBean entry, boolean selected) {
        entry.isSelected = selected;
    }

    public static synchronized long getTotalSelectedSize() {
        long total = 0;
        for (JunkCategoryInfo info : results.values()) {
            for (TransportFileBean item : info.items) {
                // Example: selected items of 10 and 30 bytes plus an unselected one of 5 bytes
                // give 40.
                if (item.isSelected) total += item.fileSize;
            }
        }
        return total;
    }

    /** Size freed by the last clean. */
    public static synchronized long getCleanedSize() {
        return cleanedSize;
    }

    public static synchronized void clearCleanState() {
        cleanedSize = 0;
        JunkCache cache = JunkCache.getInstance();
        synchronized (JunkCache.class) {
            cache.pendingItems = null;
        }
    }

    /**
     * Deletes every selected item, on the calling thread, and reports each one and the end to the
     * registered listeners. Returns the size freed.
     */
    public static long cleanSelected() {
        // Selected items are gathered under the lock first, so the deleting, which can be slow,
        // runs without holding it.
        List<TransportFileBean> pending = new ArrayList<>();
        synchronized (JunkDataManager.class) {
            for (JunkCategoryInfo info : results.values()) {
                for (TransportFileBean item : info.items) {
                    if (item.isSelected) pending.add(item);
                }
            }
            // cleanedSize restarts at zero for each clean, so getCleanedSize reports only this
            // run.
            cleanedSize = 0;
        }
        synchronized (JunkCache.class) {
            JunkCache.getInstance().pendingItems = new ArrayList<>(pending);
        }
        for (TransportFileBean item : pending) {
            // Cache folders stay, without their content; other items go with their folder.
            delete(new File(item.filePath), item.type == Categories.CACHE || item.type == Categories.USAGE);
            synchronized (JunkDataManager.class) {
                JunkCategoryInfo info = results.get(item.type);
                // The category's size is lowered only when the category still held the item.
                if (info != null && info.items.remove(item)) {
                    info.size -= item.fileSize;
                }
                cleanedSize += item.fileSize;
            }
            synchronized (JunkCache.class) {
                JunkCache cache = JunkCache.getInstance();
                cache.items.remove(item);
                if (cache.pendingItems != null) cache.pendingItems.remove(item);
            }
            // The item is already gone from both stores when the listeners hear of it.
            JunkCleanEventManager.dispatch(JunkCleanListener.EVENT_DELETED, item);
        }
        JunkCleanEventManager.dispatch(JunkCleanListener.EVENT_CLEAN_FINISHED, null);
        return getCleanedSize();
    }

    /** Deletes a file or folder; an app's cache folder keeps itself and loses its content. */
    private static void delete(File file, boolean keepFolder) {
        // Example: for a cache folder holding a.tmp and sub/b.tmp, the files a.tmp and b.tmp and
        // the folder sub are deleted, and the cache folder itself stays. A plain file lists null
        // and is just deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, false);
            }
        }
        if (!keepFolder) {
            file.delete();
        }
    }
}
