package com.ai.vshare.home.sharecenter.local.view;

import com.dorrorex.bean.TransferSummary;
import com.dorrorex.data.DataManager;
import com.dorrorex.thread.ThreadManager;

final class TransferInfoCallback implements DataManager.Callback {
    final FilesLayout layout;

    TransferInfoCallback(FilesLayout files) {
        layout = files;
    }

    @Override
    public final void onResult(Object obj) {
        TransferSummary summary = (TransferSummary) obj;
        ThreadManager.runOnUi(new TransferInfoUpdater(this, summary));
    }

    @Override
    public final void onFailed() {
    }
}
