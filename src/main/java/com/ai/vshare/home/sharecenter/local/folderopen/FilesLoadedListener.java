package com.ai.vshare.home.sharecenter.local.folderopen;

import com.dorrorex.model.TransportFileBean;

import java.util.List;
import java.util.Map;

/**
 * Gets a folder's (or a record's) files grouped by type, on the main thread.
 */
public interface FilesLoadedListener {
    /**
     * Keys are page types; a type without files has no key.
     */
    void onFilesLoaded(Map<Integer, List<TransportFileBean>> files);
}
