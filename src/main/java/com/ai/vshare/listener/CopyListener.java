package com.ai.vshare.listener;

/**
 * The copy bar: paste the copied files here, or drop the copy.
 */
public interface CopyListener {
    void onCopy();

    void onCancelCopy();
}
