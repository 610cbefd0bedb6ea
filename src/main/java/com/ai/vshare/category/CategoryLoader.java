package com.ai.vshare.category;

import com.ai.vshare.R;
import com.ai.vshare.events.listener.ResultCallback;
import com.ai.vshare.home.me.filemanager.FileManager;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.util.AppContextHolder;

import java.util.ArrayList;

/**
 * Counts the files of each category from the file manager's scan (FileManager's lists, filled by
 * its media scanner). load returns the counts known now, starts a new scan when the scanner is
 * built, and hands the fresh counts to the callback, on the main thread, each time the scan
 * reports.
 */
public class CategoryLoader {
    public ArrayList<CategoryItem> items = new ArrayList<>();
    private Callback callback;
    private final ResultCallback scanListener = new ResultCallback() {
        @Override
        public void accept(Object result) {
            // Whatever thread the scan reports on, the counting and the callback run on the main
            // thread.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<CategoryItem> list = count();
                    if (callback != null) {
                        callback.onLoaded(list);
                    }
                }
            });
        }
    };

    public ArrayList<CategoryItem> load(Callback callback) {
        // Only one callback is kept; a later load replaces the earlier one.
        this.callback = callback;
        FileManager manager = FileManager.getInstance();
        manager.addScanListener(scanListener);
        // Without a scanner, no scan starts here. The caller gets only the counts known now and no
        // later report.
        if (manager.mediaScanner != null) {
            manager.mediaScanner.scan();
        }
        return count();
    }

    final ArrayList<CategoryItem> count() {
        FileManager manager = FileManager.getInstance();
        ArrayList<CategoryItem> list = new ArrayList<>();
        // The four list sizes are read under the FileManager class lock. They agree with each
        // other as long as writers hold the same lock.
        synchronized (FileManager.class) {
            list.add(new CategoryItem(2, AppContextHolder.context.getString(R.string.gn), manager.audios.size()));
            list.add(new CategoryItem(3, AppContextHolder.context.getString(R.string.gq), manager.videos.size()));
            list.add(new CategoryItem(4, AppContextHolder.context.getString(R.string.go), manager.docs.size()));
            list.add(new CategoryItem(5, AppContextHolder.context.getString(R.string.gj), manager.apps.size()));
        }
        // Each count builds a new list, so a list handed out earlier is never changed. items
        // always points to the latest one.
        items = list;
        return list;
    }

    public interface Callback {
        void onLoaded(ArrayList<CategoryItem> list);
    }
}
