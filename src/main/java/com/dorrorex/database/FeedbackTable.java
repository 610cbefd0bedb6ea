/*
 * Creates the feedback table and reads back its rows whose is_send column holds '0', lowest id
 * first. RecordDatabaseHelper calls createTable on a fresh install and on an upgrade from version
 * 2 or lower; readers pass that helper to getUnsentFeedback.
 */
package com.dorrorex.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * 反馈表
 */

public final class FeedbackTable {

    /**
     * IF NOT EXISTS makes a repeat call leave an existing table as is; a null database does
     * nothing and SQL errors are swallowed.
     */
    public static void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ");
        sql.append("feedback").append('(');
        sql.append("id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append("title TEXT,");
        sql.append("info TEXT,");
        sql.append("is_send TEXT,");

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
     * Returns an empty list, never null, when the query fails or matches no row; title and ext_1
     * are not read into items.
     */
    public static ArrayList<FeedbackItem> getUnsentFeedback(SQLiteOpenHelper dbHelper) {
        Cursor c = null;
        ArrayList<FeedbackItem> list = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (null != db) {
            try {
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT * FROM ").append("feedback");
                // Only rows whose is_send equals '0' match, so rows with a null flag are left out.
                sql.append(" WHERE ").append("is_send").append(" = \'0\'");
                sql.append(" ORDER BY ").append("id").append(" ASC");
                c = db.rawQuery(sql.toString(), null);
                if (null == c) {
                    return list;
                }
                // On an empty cursor moveToFirst leaves it after the last row, so the loop runs
                // zero times.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    FeedbackItem item = new FeedbackItem();
                    item.id = c.getString(c.getColumnIndex("id"));
                    item.info = c.getString(c.getColumnIndex("info"));
                    item.isSend = c.getString(c.getColumnIndex("is_send"));
                    list.add(item);
                    c.moveToNext();
                }
            } catch (Exception ex) {
                new StringBuilder("record query db error ").append(ex.toString());
            } finally {
                // Closes the cursor even when reading throws part-way; items read before the error
                // stay in the list.
                if (null != c) {
                    c.close();
                }
            }
        }
        return list;
    }

}
