/*
 * Builds a task that finds a record by id in the record database and groups the direct files of
 * its folder. The groups go to a FilesLoadedListener on the main thread.
 */
package com.ai.vshare.home.sharecenter.local.folderopen;

import com.dorrorex.database.RecordDbManager;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.model.TransportTask;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the files of a received record (a folder that came in one transfer) by record id, grouped
 * like FolderFileLoader's.
 */
public class RecordFileLoader {

    public static Runnable loadTask(final int recordId, final FilesLoadedListener listener) {
        return new Runnable() {
            @Override
            public void run() {
                Map<Integer, List<TransportFileBean>> groups = new HashMap<>();
                // Records are kept by direction: 0 sent, 1 received.
                for (int direction = 0; direction <= 1; direction++) {
                    // Both directions are searched; if the id matches in both, the later match
                    // wins. No match, or a null path, leaves an empty map.
                    for (TransportTask record : RecordDbManager.getInstance().getRecordsByType(direction)) {
                        if (record.id == recordId && record.filePath != null) {
                            // Only files directly inside the folder are grouped; group skips
                            // sub-folders.
                            groups = FolderFileLoader.group(new File(record.filePath).listFiles());
                        }
                    }
                }
                // Copied into a final local so the posted block can read it.
                final Map<Integer, List<TransportFileBean>> result = groups;
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFilesLoaded(result);
                    }
                });
            }
        };
    }
}
