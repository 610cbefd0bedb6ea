/*
 * Receives scan results and state changes. In NativeFileScanner, the found-item methods run on a
 * pool thread and the others on the handler's thread.
 */
package com.pp.fcscanner;

import com.pp.fcscanner.model.FCDirectory;
import com.pp.fcscanner.model.FCFile;

import java.util.List;

public interface ScannerCallback {
    void onFileFound(FileScanner scanner, List<FCFile> list);
    void onDirFound(FileScanner scanner, List<FCDirectory> list);
    void onScanCompleted(FileScanner scanner);
    void onScanStopped(FileScanner scanner);
    void onScannerUnavail(FileScanner scanner);
}
