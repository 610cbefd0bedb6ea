package com.ai.vshare.listener;

/**
 * A list that the bottom bar's select-all acts on.
 */
public interface SelectListener {
    void selectAll();

    void cancelSelectAll();

    /**
     * Lets the bar choose between offering select-all and cancel.
     */
    boolean isAllSelected();
}
