package com.ai.vshare.listener;

/**
 * Result of a FileCopyTask, on the main thread.
 */
public interface CopyCallback {
    void onCopySuccess();

    void onCopyFailed();
}
