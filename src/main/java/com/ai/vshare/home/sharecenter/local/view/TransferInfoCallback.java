/*
 * Receives the TransferSummary built on RecordDbManager's handler thread by
 * FilesLayout.loadTransferInfo and reposts it to the main thread as a TransferInfoUpdater, which
 * needs the layout kept here.
 */
package com.ai.vshare.home.sharecenter.local.view;

import com.ai.vshare.events.listener.ResultCallback;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.model.TransferSummary;

final class TransferInfoCallback implements ResultCallback {
    final FilesLayout layout;

    TransferInfoCallback(FilesLayout files) {
        layout = files;
    }

    @Override
    public final void accept(Object result) {
        TransferSummary summary = (TransferSummary) result;
        ThreadUtils.runOnMainThread(new TransferInfoUpdater(this, summary));
    }

    public final void onFailed() {
    }
}
