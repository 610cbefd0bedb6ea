/*
 * Accepts log entries as string maps and can be told to upload.
 */
package com.ralleren.stat;

import java.util.HashMap;

public interface StatReporter {
    /**
     * 上报日志
     */
    void addLog(HashMap<String, String> entry);

    /**
     * 强制上传
     */
    void upload();
}
