/*
 * Removes one peer and everything stored under its id: the connect row, then optionally the files
 * of its transfers, then its record and transfer rows. The deletes run without a transaction, so
 * rows already removed stay removed if a later step throws. Any exception quietly ends the
 * sequence at that point.
 */
package com.dorrorex.database;

import android.database.sqlite.SQLiteDatabase;

import com.dorrorex.model.CompletedTransportTask;
import com.dorrorex.util.FileUtils;

/**
 * DeleteConnectTask to delete connects and related files if necessary
 */
public final class DeleteConnectTask implements Runnable {
    final RecordDbManager manager;
    final String peerId;
    final boolean deleteFiles;

    public DeleteConnectTask(RecordDbManager manager, String peerId, boolean deleteFiles) {
        this.manager = manager;
        this.peerId = peerId;
        this.deleteFiles = deleteFiles;
    }

    @Override
    public final void run() {
        SQLiteDatabase db = manager.dbHelper.getWritableDatabase();
        if (db != null) {
            try {
                db.delete("connect", "id = ?", new String[]{String.valueOf(peerId)});
                if (deleteFiles) {
                    // The files are deleted before the transfer rows below, because
                    // getTransfersByUid reads those rows to find each file path.
                    for (final CompletedTransportTask task : manager.getTransfersByUid(peerId)) {
                        FileUtils.deleteFileAndScan(task.filePath);
                    }
                }
                db.delete("record", "ext_1 = ?", new String[]{String.valueOf(peerId)});
                db.delete("transfer", "from_uid = ?", new String[]{String.valueOf(peerId)});
            } catch (Exception e) {
            }
        }
    }
}
