package com.ai.vshare.dialog;

/**
 * dialog listener
 */
public interface DialogListener {

    /**
     * dialog on cancel
     */
    void onCancel();

    /**
     * dialog on confirm
     */
    void onConfirm();
}
