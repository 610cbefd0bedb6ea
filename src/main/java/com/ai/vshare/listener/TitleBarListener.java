package com.ai.vshare.listener;

/**
 * Clicks on UCShareTitleBar: back, select all, cancel the select-all, search.
 */
public interface TitleBarListener {
    void onBackClick();

    void onSelectAll();

    void onCancelSelectAll();

    /** True when the page handles the title bar's select action itself. */
    boolean hasCustomAction();

    void onSearchClick();
}
