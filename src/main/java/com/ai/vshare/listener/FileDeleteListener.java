package com.ai.vshare.listener;

import com.dorrorex.model.TransportFileBean;

import java.util.List;

/**
 * A file list told which of its files were deleted.
 */
public interface FileDeleteListener {
    void onFilesDeleted(List<TransportFileBean> files);
}
