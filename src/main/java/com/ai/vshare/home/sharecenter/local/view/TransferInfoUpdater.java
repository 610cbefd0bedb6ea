/*
 * Runs on the main thread to copy a TransferSummary into its layout: it stores the summary in
 * transferInfo, then writes the file count and both size totals, each split into a number and a
 * unit by FileUtils.formatSizeParts.
 */
package com.ai.vshare.home.sharecenter.local.view;

import com.dorrorex.model.TransferSummary;
import com.dorrorex.util.FileUtils;

final class TransferInfoUpdater implements Runnable {
    final TransferInfoCallback callback;
    final TransferSummary info;

    TransferInfoUpdater(TransferInfoCallback callback, TransferSummary info) {
        this.callback = callback;
        this.info = info;
    }

    @Override
    public final void run() {
        // A null summary leaves every view and transferInfo unchanged.
        if (info != null) {
            callback.layout.transferInfo = info;
            // Counts above 99999 are capped as text, so 123456 files show as 99999+.
            callback.layout.countText.setText(info.fileCount > 99999 ? "99999+" : String.valueOf(info.fileCount));
            String[] size = FileUtils.formatSizeParts(info.size);
            callback.layout.sizeText.setText(size[0]);
            callback.layout.unitText.setText(size[1]);
            String[] otherSize = FileUtils.formatSizeParts(info.otherSize);
            callback.layout.otherSizeText.setText(otherSize[0]);
            callback.layout.otherUnitText.setText(otherSize[1] + "");
        }
    }
}
