package com.ai.vshare.base.callback;

/**
 * the base callback interface
 */
public interface Callback {

    /**
     * the base action
     */
    void onAction();
}
