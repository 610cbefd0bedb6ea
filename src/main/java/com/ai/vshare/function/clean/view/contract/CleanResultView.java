/*
 * Callbacks of a cleaning screen: a handler to post on, completion signals, the entry being
 * handled, and bytes left.
 */
package com.ai.vshare.function.clean.view.contract;

import android.os.Handler;

import com.dorrorex.model.TransportFileBean;

public interface CleanResultView {
    Handler getHandler();

    void showCompleteTitle();

    void onCleanFinished();

    void showPath(TransportFileBean fileEntry);

    /** size: what is left to clean. */
    void updateProgress(long size);
}
