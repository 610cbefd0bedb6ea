/*
 * Receives a loaded list of FileInfo entries in one callback.
 */
package com.dorrorex.listener;

import com.dorrorex.model.FileInfo;

import java.util.List;

public interface ListCallback {
    void onListLoaded(List<FileInfo> result);
}
