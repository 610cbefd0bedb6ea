package com.ai.vshare.listener;

import com.ai.vshare.home.sharecenter.local.folderopen.FileManagerBottomView;

/**
 * The file browser page as its list sees it: its mode (0 browse, 1 edit, 2 copy), its selection
 * and its bottom bar.
 */
public interface TitleBarProvider {
    /**
     * One of 0, 1 or 2, as listed above.
     */
    int getMode();

    void setEditMode(boolean edit);

    int getSelectedCount();

    void updateBottomBar();

    FileManagerBottomView getBottomView();
}
