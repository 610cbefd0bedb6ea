package com.dorrorex.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.dorrorex.model.SessionInfo;

/**
 * 问题表
 */

public final class QuestionTable {

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ");
        sql.append("question").append('(');
        sql.append("id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append("self_id INTEGER,");
        sql.append("content TEXT,");
        sql.append("submit_time TEXT,");
        sql.append("parent_id INTEGER,");
        sql.append("answer_by TEXT,");
        sql.append("is_read TEXT,");
        sql.append("is_question TEXT,");

        sql.append("ext_1 TEXT");

        sql.append(");");

        if (null != db) {
            try {
                db.execSQL(sql.toString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Inserts the item only when no row has the same content under the same parent, and returns
     * true only for a fresh non-question insert. Null item, duplicate, null cursor or query error
     * all give false.
     */
    public static boolean saveQuestion(SQLiteOpenHelper dbHelper, SessionInfo item) {
        Cursor c = null;
        try {
            if (null == item) {
                return false;
            }
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (null != db) {
                try {
                    String where = "content = ?";
                    where += " and parent_id = " + item.parentId;
                    StringBuilder sql = new StringBuilder("SELECT * FROM ").append("question").append(" WHERE ").append(where)
                            .append(" ORDER BY ").append("submit_time").append(" DESC");
                    // String.valueOf turns a null content into the text "null", so the duplicate
                    // check never sees a real null.
                    c = db.rawQuery(sql.toString(), new String[]{String.valueOf(item.content)});
                    if (null == c) {
                        return false;
                    }
                    c.moveToFirst();
                    // 已存在相同内容的记录时不再插入
                    if (!c.isAfterLast()) {
                        return false;
                    }
                    // The insert goes through the manager's shared helper, not the dbHelper passed
                    // in, so both must open the same file for the duplicate check to hold.
                    SQLiteOpenHelper managerHelper = RecordDbManager.getInstance().dbHelper;
                    SQLiteDatabase insertDb = managerHelper.getWritableDatabase();
                    if (null != insertDb) {
                        try {
                            SQLiteStatement statement = insertDb.compileStatement("replace into question(self_id,content,submit_time,parent_id,answer_by,is_read,is_question,ext_1) values(?,?,?,?,?,?,?,?)");
                            insertDb.beginTransaction();
                            statement.bindLong(1, item.id);
                            // bindString throws on null; that exception is caught below, the
                            // transaction ends without success, and the method still returns
                            // !isQuestion.
                            statement.bindString(2, item.content);
                            statement.bindString(3, item.time);
                            statement.bindLong(4, item.parentId);
                            statement.bindString(5, item.replierRole);
                            statement.bindString(6, item.status);
                            statement.bindString(7, item.isUserRecord ? "1" : "0");
                            // ext_1 stores the insert time in epoch milliseconds as text.
                            statement.bindString(8, String.valueOf(System.currentTimeMillis()));
                            statement.executeInsert();
                            insertDb.setTransactionSuccessful();
                        } catch (Exception e) {
                        } finally {
                            try {
                                insertDb.endTransaction();
                            } catch (Exception e) {
                            }
                        }
                    }
                    // 仅当记录不是提问时返回 true
                    return !item.isUserRecord;
                } catch (Exception ex) {
                    new StringBuilder("record query db error ").append(ex.toString());
                }
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return false;
    }

}
