package com.ai.vshare.listener;

/**
 * A file list told when its page enters or leaves edit mode.
 */
public interface FileManagerCallback {
    void setEditMode(boolean edit);
}
