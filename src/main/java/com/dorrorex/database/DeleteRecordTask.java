/*
 * Deletes one row from the record table by id, and is meant to be posted to RecordDbManager's
 * handler thread, as removeRecord does. A missing database or a failing delete is ignored.
 */
package com.dorrorex.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * DeleteRecordTask to delete records
 */

public final class DeleteRecordTask implements Runnable {
    final RecordDbManager manager;
    final int id;

    public DeleteRecordTask(RecordDbManager manager, int id) {
        this.manager = manager;
        this.id = id;
    }

    @Override
    public final void run() {
        SQLiteDatabase db = manager.dbHelper.getWritableDatabase();
        if (db != null) {
            // id is an int, so the quoted value built here holds only digits and possibly a minus
            // sign.
            String where = "id" + " = '" + id + "'";
            try {
                db.delete("record", where, null);
            } catch (Exception e) {
            }
        }
    }
}
