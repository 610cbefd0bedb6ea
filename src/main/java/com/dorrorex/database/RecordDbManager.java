/*
 * Stores transfer history and known peers in three SQLite tables (record, connect and transfer)
 * through one shared manager. Writes such as saveRecord, saveConnect, deleteRecord, markRequested,
 * removeRecord and saveTransferAsync are posted to a single background HandlerThread, so they run
 * one at a time in the order they were posted. Reads and saveTransfer run directly on the caller's
 * thread. Every method swallows database exceptions: writers just do nothing, and list readers
 * return null, which callers such as ConnectLoadTask treat as an error.
 */
package com.dorrorex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.HandlerThread;

import com.dorrorex.model.CompletedTransportTask;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.TransportTask;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

public final class RecordDbManager {

    /**
     * The JVM initializes this holder class once, on first use, so INSTANCE is created only once.
     */
    private static final class InstanceHolder {
        public static final RecordDbManager INSTANCE = new RecordDbManager();
    }

    /**
     * Public because the delete tasks in this package open the database through it directly.
     */
    public RecordDatabaseHelper dbHelper = null;

    private static RecordDbManager instance = null;

    /**
     * Bound to the looper of the "RecordDbManager" thread started in the constructor; every posted
     * write runs there in post order.
     */
    public Handler handler;

    /**
     * getLooper waits until the started thread has its looper ready, so the handler can be created
     * straight after start. The thread is never quit.
     */
    private RecordDbManager() {
        dbHelper = new RecordDatabaseHelper();

        final HandlerThread dbThread = new HandlerThread("RecordDbManager");
        dbThread.start();
        handler = new Handler(dbThread.getLooper());
    }

    /**
     * Every call returns InstanceHolder.INSTANCE; this field only caches the reference.
     */
    public static RecordDbManager getInstance() {
        if (null == instance) {
            instance = InstanceHolder.INSTANCE;
        }
        return instance;
    }

    /**
     * 记录历史记录
     */
    public final void saveRecord(final TransportTask task) {
        // The null checks run inside the posted runnable, so a null task or one without utdid is
        // posted and then dropped.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (task == null || task.utdid == null) {
                    return;
                }
                SQLiteDatabase db = RecordDbManager.this.dbHelper.getWritableDatabase();
                if (db != null) {
                    try {
                        // REPLACE deletes any row that conflicts on a unique key and inserts the
                        // new one. The thirteen placeholders are bound below in this exact column
                        // order.
                        String sql = "replace into " + "record" + "(" + "id" + "," + "name" + "," + "path" + "," + "time" + "," + "fileType" + "," + "type" + "," + "ext_1" + "," + "ext_2" + "," + "length" + "," + "duration" + "," + "progress" + "," + "err" + "," + "w_to_h_ratio" + ") values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
                        SQLiteStatement stat = db.compileStatement(sql);
                        // If compileStatement throws, no transaction has begun, so endTransaction
                        // in the finally block throws and is caught by its own try.
                        db.beginTransaction();

                        stat.bindLong(1, task.getTaskId());
                        // bindString throws on null, so missing names and paths are stored as
                        // empty strings.
                        stat.bindString(2, task.fileName == null ? "" : task.fileName);
                        stat.bindString(3, task.filePath == null ? "" : task.filePath);
                        stat.bindLong(4, System.currentTimeMillis());
                        stat.bindLong(5, task.fileType);
                        stat.bindLong(6, task.direction);
                        // ext_1 holds the peer utdid, which DeleteConnectTask uses to delete a
                        // peer's records.
                        stat.bindString(7, task.utdid);
                        // ext_2 holds the state as text; getRecordsByType parses it back with
                        // StringUtils.toInt.
                        stat.bindString(8, String.valueOf(task.state));
                        stat.bindLong(9, task.fileSize);
                        stat.bindLong(10, task.duration);
                        stat.bindString(11, String.valueOf(task.progress));
                        stat.bindLong(12, task.errorCode);
                        stat.bindDouble(13, task.widthHeightRatio);
                        stat.executeInsert();

                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                    } finally {
                        try {
                            // Without the earlier setTransactionSuccessful call, this rolls the
                            // insert back.
                            db.endTransaction();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        });
    }

    /**
     * 记录连接信息
     */
    public final void saveConnect(final PeerInfo peerInfo) {
        // Like saveRecord, this drops a null peer or one without utdid only once the runnable runs
        // on the handler thread.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (peerInfo == null || peerInfo.utdid == null) {
                    return;
                }
                SQLiteDatabase db = RecordDbManager.this.dbHelper.getWritableDatabase();
                if (db != null) {
                    try {
                        // id is the peer utdid, so saving the same peer again replaces its row if
                        // id is a unique key.
                        final String sql = "replace into " + "connect" + "(" + "id" + "," + "name" + "," + "iconPath" + "," + "ext_1" + "," + "lastTime" + ") values(?,?,?,?,?)";
                        final SQLiteStatement stat = db.compileStatement(sql);
                        db.beginTransaction();

                        stat.bindString(1, peerInfo.utdid);
                        stat.bindString(2, peerInfo.name == null ? "" : peerInfo.name);
                        // iconPath and ext_1 store the color and avatar indexes as text;
                        // getConnects turns them back into ints.
                        stat.bindString(3, String.valueOf(peerInfo.headColorIndex));
                        stat.bindString(4, String.valueOf(peerInfo.avatarIndex));
                        // lastTime is refreshed on each save, and getConnects sorts by it, newest
                        // first.
                        stat.bindLong(5, System.currentTimeMillis());
                        stat.executeInsert();

                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                    } finally {
                        try {
                            db.endTransaction();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * 删除传输记录
     */
    public final void deleteRecord(final int id) {
        // Despite its name, this deletes from the transfer table; removeRecord is the method that
        // deletes from record.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                SQLiteDatabase db = RecordDbManager.this.dbHelper.getWritableDatabase();
                if (db != null) {
                    // id is an int, so the quoted value holds only digits and possibly a minus
                    // sign.
                    String where = "id" + " = '" + id + "'";
                    try {
                        db.delete("transfer", where, null);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * The user cancelled this transfer from the session screen: its record is stored as cancelled
     * (state 5), which the session list drops on its next load.
     */
    public final void markRequested(final int id) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                SQLiteDatabase db = RecordDbManager.this.dbHelper.getWritableDatabase();
                if (db != null) {
                    try {
                        ContentValues values = new ContentValues();
                        // State is stored as text here, in the same form saveTransfer writes with
                        // String.valueOf.
                        values.put("trans_state", "5");
                        db.update("transfer", values, "id=?", new String[]{String.valueOf(id)});
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Posts the delete to the handler thread, so it runs after any writes posted before it.
     */
    public final void removeRecord(int id) {
        handler.post(new DeleteRecordTask(this, id));
    }

    /**
     * 记录传输状态
     */
    public final synchronized void saveTransfer(TransportTask task) {
        // synchronized keeps the check-then-insert below from interleaving with another
        // saveTransfer call on this manager. Calls from saveTransferAsync arrive on the handler
        // thread; direct calls run on the caller's thread.
        if (task == null || task.utdid == null) {
            return;
        }

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (db != null) {
            try {
                // If this lookup fails it reports false, and the row is then inserted.
                boolean haveTransfer = hasTransfer(db, task.getTaskId());
                ContentValues values = new ContentValues();
                values.put("name", task.fileName == null ? "" : task.fileName);
                values.put("path", task.filePath == null ? "" : task.filePath);
                // update_time is rewritten on every save, and getTransferByUid picks the newest
                // row by it.
                values.put("update_time", System.currentTimeMillis());
                values.put("file_type", task.fileType);
                values.put("trans_type", task.direction);
                values.put("from_uid", task.utdid);
                values.put("trans_state", String.valueOf(task.state));
                values.put("length", task.fileSize);
                values.put("duration", task.duration);
                values.put("progress", String.valueOf(task.progress));
                values.put("err", task.errorCode);
                values.put("w_h_ratio", task.widthHeightRatio);

                // Only an insert writes id and insert_time. For example, a first save of task 7
                // inserts insert_time equal to task.timestamp, and a later save of task 7 updates
                // the other columns but keeps that original insert_time.
                if (haveTransfer) {
                    db.update("transfer", values, "id=?", new String[]{String.valueOf(task.getTaskId())});
                } else {
                    // insert_time 只在插入时写入
                    values.put("id", task.getTaskId());
                    values.put("insert_time", task.timestamp);
                    db.insert("transfer", null, values);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns true when a transfer row with this id exists, and false when none exists or the
     * query throws.
     */
    private static boolean hasTransfer(SQLiteDatabase db, int id) {
        Cursor cursor = null;
        boolean res = false;
        try {
            cursor = db.query("transfer", new String[]{"id"}, "id=?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();

                // On an empty cursor, moveToFirst leaves it after the last row, so res becomes
                // false.
                res = !cursor.isAfterLast();
            }
        } catch (Exception exp) {
            res = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return res;
    }

    /**
     * Stamps task.timestamp before posting, so insert_time shows when the task was queued and not when
     * the write ran. A time that is already set, as on later updates, stays as it is.
     */
    public final void saveTransferAsync(final TransportTask task) {
        if (task.timestamp == 0) {
            task.timestamp = System.currentTimeMillis();
        }

        // Only the reference is captured, so field changes made to task before the runnable runs
        // appear in the write.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                RecordDbManager.this.saveTransfer(task);
            }
        });
    }

    /**
     * Returns the stored name of a transfer, or null if the id is 0, no row matches, or the query
     * fails. It runs on the caller's thread.
     */
    public final String getTransferName(int id) {
        String name = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // An id of 0 skips the query and returns null.
        if (db != null && id != 0) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM " + "transfer" + " WHERE " + "id" + " = ?", new String[]{String.valueOf(id)});
                if (cursor != null) {
                    cursor.moveToFirst();
                    // The loop runs at most once: it reads the first row if there is one.
                    while (!cursor.isAfterLast()) {
                        name = cursor.getString(cursor.getColumnIndex("name"));
                        break;
                    }
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return name;
    }

    /**
     * Returns the peer's transfers, oldest first, each with exists set by checking the file on
     * disk. The list is empty when there are no rows, and null when the database is missing or the
     * read throws.
     */
    public final ArrayList<CompletedTransportTask> getTransfersByUid(String uid) {
        ArrayList<CompletedTransportTask> list = null;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (db != null) {
            Cursor cursor = null;

            try {
                String sql = " WHERE from_uid = ?";
                sql = "SELECT * FROM " + "transfer" + sql + " ORDER BY " + "insert_time" + " ASC";
                // String.valueOf on a null uid gives the text "null", so a null uid matches only
                // rows that store that text.
                cursor = db.rawQuery(sql, new String[]{String.valueOf(uid)});
                if (cursor != null) {
                    cursor.moveToFirst();

                    // The list is created only after the cursor is obtained, so no matching rows
                    // gives an empty list rather than null.
                    list = new ArrayList<>();
                    while (!cursor.isAfterLast()) {
                        CompletedTransportTask task = readTransfer(cursor);
                        // A null path counts as a missing file.
                        if (task.filePath != null) {
                            task.exists = new File(task.filePath).exists();
                        } else {
                            task.exists = false;
                        }

                        list.add(task);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception exp) {
                // A failure partway through discards the rows already read, so callers get null.
                list = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return list;
    }

    /**
     * Maps the current transfer row into a CompletedTransportTask. It reads the insertion time
     * into timestamp, parses state and progress back from text, and formats sizeText from the
     * stored length. It leaves exists for the caller to set.
     */
    private static CompletedTransportTask readTransfer(Cursor cursor) {
        CompletedTransportTask task = new CompletedTransportTask();
        task.id = cursor.getInt(cursor.getColumnIndex("id"));
        task.fileName = cursor.getString(cursor.getColumnIndex("name"));
        task.filePath = cursor.getString(cursor.getColumnIndex("path"));
        task.timestamp = cursor.getLong(cursor.getColumnIndex("insert_time"));
        task.direction = cursor.getInt(cursor.getColumnIndex("trans_type"));
        task.fileType = cursor.getInt(cursor.getColumnIndex("file_type"));
        task.errorCode = cursor.getInt(cursor.getColumnIndex("err"));
        // trans_state and progress are stored as text, so they are parsed back here.
        task.state = StringUtils.toInt(cursor.getString(cursor.getColumnIndex("trans_state")));
        task.utdid = cursor.getString(cursor.getColumnIndex("from_uid"));
        task.progress = StringUtils.toFloat(cursor.getString(cursor.getColumnIndex("progress")));
        task.fileSize = cursor.getLong(cursor.getColumnIndex("length"));
        task.sizeText = FileUtils.formatSize(task.fileSize);
        task.widthHeightRatio = cursor.getDouble(cursor.getColumnIndex("w_h_ratio"));
        task.duration = cursor.getLong(cursor.getColumnIndex("duration"));

        return task;
    }

    /**
     * Returns the peer's most recently updated transfer, or null if there is none or the read
     * fails.
     */
    public final CompletedTransportTask getTransferByUid(String uid) {
        CompletedTransportTask task = null;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (db != null) {
            Cursor cursor = null;

            try {
                // Sorting by update_time descending puts the latest saved transfer first; only
                // that row is read.
                cursor = db.rawQuery("SELECT * FROM " + "transfer" + " WHERE " + "from_uid" + " = ?" + " ORDER BY " + "update_time" + " DESC", new String[]{String.valueOf(uid)});
                if (cursor == null) {
                    return task;
                }

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    task = readTransfer(cursor);
                    break;
                }
            } catch (Exception exp) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return task;
    }

    /**
     * Returns records whose type column equals the given value, newest first. The list is empty
     * when nothing matches, and null on a missing database or a failed read.
     */
    public final ArrayList<TransportTask> getRecordsByType(int type) {
        ArrayList<TransportTask> list = null;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (db != null) {
            Cursor cursor = null;

            try {
                // type is an int, so concatenating it into the SQL gives a plain number.
                // saveRecord stores the task direction in this column.
                String sql = " WHERE " + "type" + " = " + type;
                sql = "SELECT * FROM " + "record" + sql + " ORDER BY " + "time" + " DESC";
                cursor = db.rawQuery(sql, null);
                if (cursor == null) {
                    return list;
                }

                cursor.moveToFirst();

                list = new ArrayList<>();
                while (!cursor.isAfterLast()) {
                    TransportTask task = new TransportTask();
                    task.id = cursor.getInt(cursor.getColumnIndex("id"));
                    task.fileName = cursor.getString(cursor.getColumnIndex("name"));
                    task.filePath = cursor.getString(cursor.getColumnIndex("path"));
                    // The read-back mirrors the column mapping in saveRecord: time goes to
                    // timestamp, type to direction, ext_1 to utdid and ext_2 to state.
                    task.timestamp = cursor.getLong(cursor.getColumnIndex("time"));
                    task.direction = cursor.getInt(cursor.getColumnIndex("type"));
                    task.fileType = cursor.getInt(cursor.getColumnIndex("fileType"));
                    task.errorCode = cursor.getInt(cursor.getColumnIndex("err"));
                    task.utdid = cursor.getString(cursor.getColumnIndex("ext_1"));
                    task.state = StringUtils.toInt(cursor.getString(cursor.getColumnIndex("ext_2")));
                    task.progress = StringUtils.toFloat(cursor.getString(cursor.getColumnIndex("progress")));
                    task.fileSize = cursor.getLong(cursor.getColumnIndex("length"));
                    task.widthHeightRatio = cursor.getDouble(cursor.getColumnIndex("w_to_h_ratio"));
                    task.duration = cursor.getLong(cursor.getColumnIndex("duration"));

                    if (task.filePath != null) {
                        File file = new File(task.filePath);
                        task.exists = file.exists();
                        // A stored size of zero or less is replaced by the actual file length. For
                        // example, length 0 with a 2048-byte file on disk gives fileSize 2048, and
                        // sizeText is then formatted from 2048.
                        if (task.fileSize <= 0 && task.exists) {
                            task.fileSize = file.length();
                        }
                    } else {
                        task.exists = false;
                    }
                    task.sizeText = FileUtils.formatSize(task.fileSize);

                    list.add(task);
                    cursor.moveToNext();
                }
            } catch (Exception exp) {
                // Any exception discards the partial list and returns null.
                list = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return list;
    }

    /**
     * Package-private and synchronous; ConnectLoadTask calls it and turns a null result into
     * onError.
     */
    final ArrayList<PeerInfo> getConnects() {
        ArrayList<PeerInfo> list = null;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (db != null) {
            Cursor cursor = null;

            try {
                // Sorting by lastTime descending lists the most recently saved peer first.
                String sql = "SELECT * FROM " + "connect" + " ORDER BY " + "lastTime" + " DESC";
                cursor = db.rawQuery(sql, null);
                if (cursor == null) {
                    return list;
                }
                cursor.moveToFirst();

                list = new ArrayList<>();
                while (!cursor.isAfterLast()) {
                    PeerInfo peerInfo = new PeerInfo();
                    peerInfo.utdid = cursor.getString(cursor.getColumnIndex("id"));
                    peerInfo.name = cursor.getString(cursor.getColumnIndex("name"));
                    // The indexes were saved as text by saveConnect, so they are parsed back to
                    // ints here.
                    peerInfo.headColorIndex = StringUtils.toInt(cursor.getString(cursor.getColumnIndex("iconPath")));
                    peerInfo.avatarIndex = StringUtils.toInt(cursor.getString(cursor.getColumnIndex("ext_1")));
                    peerInfo.lastSeen = cursor.getLong(cursor.getColumnIndex("lastTime"));

                    list.add(peerInfo);
                    cursor.moveToNext();
                }
            } catch (Exception exp) {
                list = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return list;
    }

    /**
     * 异步加载结果回调
     *
     * @param <T>
     */
    public interface LoadCallback<T> {
        /**
         * onSuccess receives the loaded list; onError signals that the load returned null.
         */
        void onSuccess(ArrayList<T> list);

        void onError();
    }
}
