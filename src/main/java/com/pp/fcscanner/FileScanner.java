/*
 * Declares the start and stop contract for a file scanner and its two states.
 */
package com.pp.fcscanner;

public interface FileScanner {
    public void scan();
    public void stopScan();

    // 扫描状态
    enum ScanState {
        SCANNING,
        SCAN_COMPLETED
    }
}
