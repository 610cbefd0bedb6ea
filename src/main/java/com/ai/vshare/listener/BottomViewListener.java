package com.ai.vshare.listener;

/**
 * Buttons of the file browser's bottom bar: cancel, the selected count, the right and the left
 * action.
 */
public interface BottomViewListener {
    void onCancel();

    /**
     * Click on the bar's count of selected files.
     */
    void onSelectedClick();

    void onRightClick();

    void onLeftClick();
}
