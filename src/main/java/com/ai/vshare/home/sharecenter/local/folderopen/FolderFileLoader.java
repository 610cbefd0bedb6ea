package com.ai.vshare.home.sharecenter.local.folderopen;

import com.dorrorex.image.ThreadUtils;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the files of one folder for FolderOpenActivity, grouped by its page types: 2 apps,
 * 3 videos, 4 music, 5 pictures, 14 other files. Sub-folders are left to the folder tab.
 */
public class FolderFileLoader {
    /** "real" for a folder on storage, otherwise the files of a transfer record. */
    public String folderType = "real";

    public static final class Holder {
        /**
         * Built when Holder is first used.
         */
        public static final FolderFileLoader INSTANCE = new FolderFileLoader();
    }

    /** The page type of a file, from its category (FileUtils.getCategoryType). */
    static int pageType(String path) {
        // Maps a category code to a page type, e.g. 6 gives 2 and 1 gives 4. Every other code,
        // documents included, gives 14.
        switch (FileUtils.getCategoryType(path)) {
            case 6:
                return 2;
            case 2:
                return 3;
            case 1:
                return 4;
            case 5:
                return 5;
            default:
                return 14;
        }
    }

    /** Groups the given files; a type with no file has no entry. */
    static Map<Integer, List<TransportFileBean>> group(File[] files) {
        Map<Integer, List<TransportFileBean>> groups = new HashMap<>();
        // listFiles gives null when the path is no folder or cannot be read, which yields an empty
        // map.
        if (files == null) {
            return groups;
        }
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            TransportFileBean bean = new TransportFileBean();
            bean.fileName = file.getName();
            bean.filePath = file.getAbsolutePath();
            bean.fileSize = file.length();
            bean.sizeText = FileUtils.formatSize(bean.fileSize);
            bean.timestamp = file.lastModified();
            // fileType holds the category code, while the map key is the page type.
            bean.fileType = FileUtils.getCategoryType(bean.filePath);
            int type = pageType(bean.filePath);
            List<TransportFileBean> list = groups.get(type);
            if (list == null) {
                list = new ArrayList<>();
                groups.put(type, list);
            }
            list.add(bean);
        }
        return groups;
    }

    /** Reads the folder off the main thread and hands the groups to the listener on it. */
    public final Runnable loadTask(final String path, final FilesLoadedListener listener) {
        // Nothing runs here; the caller chooses the thread. The folder is read where the task
        // runs, and the listener is always called on the main thread.
        return new Runnable() {
            @Override
            public void run() {
                final Map<Integer, List<TransportFileBean>> groups = group(new File(path).listFiles());
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFilesLoaded(groups);
                    }
                });
            }
        };
    }
}
