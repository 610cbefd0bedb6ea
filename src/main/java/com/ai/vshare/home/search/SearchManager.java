/*
 * Runs keyword searches over the primary storage file list on background threads and posts each
 * result to the main thread. search registers a task in the shared tasks list and starts it. The
 * task scans once per requested type, mapping each type through TYPE_CATEGORIES. On the main
 * thread it drops itself from the list, then calls onResult or onEmpty unless cancelAll has
 * flagged it.
 */
package com.ai.vshare.home.search;

import com.ai.vshare.data.model.FileEntry;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Searches the primary storage, the folder tree the file tabs browse, for files whose names hold a
 * keyword. Each search runs on a worker thread and reports on the main thread, grouped by the given
 * file types in their order.
 */
public final class SearchManager {
    /**
     * Search file types (as SearchActivity lists them) and the FileUtils.getCategoryType code each
     * one stands for: 2 apps, 3 videos, 4 music, 5 photos, 6 other files, 15 documents.
     */
    private static final int[][] TYPE_CATEGORIES = {{2, 6}, {3, 2}, {4, 1}, {5, 5}, {6, 0}, {15, 3}};

    /**
     * Searches still running. The list is touched from the calling thread and the main thread, so
     * every access locks on it.
     */
    private final List<SearchTask> tasks = new ArrayList<>();

    public interface SearchCallback<T> {
        void onResult(List<T> list, String word);

        void onEmpty(String word);
    }

    /**
     * Earlier searches are not stopped; each one reports on its own unless cancelAll runs first.
     */
    public final void search(SearchCallback<FileEntry> callback, String keyword, List<Integer> types) {
        SearchTask task = new SearchTask(callback, keyword, types);
        synchronized (tasks) {
            tasks.add(task);
        }
        ThreadUtils.runInBackground(task);
    }

    /**
     * Pending searches report nothing after this.
     */
    public final void cancelAll() {
        synchronized (tasks) {
            for (SearchTask task : tasks) {
                task.cancelled = true;
            }
            tasks.clear();
        }
    }

    /**
     * Maps a search type to its category; for example, 4 gives 1. A type not in the table gives
     * -1.
     */
    static int categoryOf(int type) {
        for (int[] pair : TYPE_CATEGORIES) {
            if (pair[0] == type) {
                return pair[1];
            }
        }
        return -1;
    }

    final class SearchTask implements Runnable {
        final SearchCallback<FileEntry> callback;
        final String keyword;
        final List<Integer> types;
        volatile boolean cancelled;

        SearchTask(SearchCallback<FileEntry> callback, String keyword, List<Integer> types) {
            this.callback = callback;
            this.keyword = keyword;
            this.types = types;
        }

        @Override
        public final void run() {
            // The full list is read again for every task.
            ArrayList<TransportFileBean> files = PathUtil.getFileList(PathUtil.getPrimaryPath(), true, true, false);
            String word = keyword.toLowerCase(Locale.ENGLISH);
            final List<FileEntry> result = new ArrayList<>();
            // One pass per type, so results come grouped in the order of types. A type listed
            // twice yields its hits twice.
            for (int type : types) {
                int category = categoryOf(type);
                // A null list gives no hits, so onEmpty is called. cancelled is checked per file,
                // so a cancelled scan stops early.
                for (int i = 0; files != null && i < files.size() && !cancelled; i++) {
                    String path = files.get(i).filePath;
                    String name = new File(path).getName();
                    if (FileUtils.getCategoryType(name) == category
                            && name.toLowerCase(Locale.ENGLISH).contains(word)) {
                        FileEntry entry = new FileEntry(category);
                        entry.path = path;
                        entry.name = name;
                        result.add(entry);
                    }
                }
            }
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (tasks) {
                        tasks.remove(SearchTask.this);
                    }
                    // Checked again here because cancelAll may run after the scan ends but before
                    // this posted block runs.
                    if (cancelled) {
                        return;
                    }
                    if (result.isEmpty()) {
                        // Callbacks get the keyword as given, not the lowercased one.
                        callback.onEmpty(keyword);
                    } else {
                        callback.onResult(result, keyword);
                    }
                }
            });
        }
    }
}
