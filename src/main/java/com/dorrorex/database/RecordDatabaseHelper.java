/*
 * Opens the share_record.db SQLite file at schema version 4 and builds its tables: record for
 * file-transfer history, connect, the feedback and question tables, and transfer with an index on
 * from_uid. onCreate builds every table on a fresh install, while onUpgrade runs each step whose
 * version the old database is below and the new one reaches. Schema errors are swallowed
 * throughout, so a failed statement leaves its table unchanged without stopping the open.
 */
package com.dorrorex.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorrorex.util.AppContextHolder;

/**
 * 1、文件传输历史记录数据库
 * <p>
 * 2、连接记录
 */

public final class RecordDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Reads AppContextHolder.context when the helper is built, so it has to be set by then; the 4
     * is the schema version compared against the stored one to trigger onUpgrade.
     */
    public RecordDatabaseHelper() {
        super(AppContextHolder.context, "share_record.db", null, 4);
    }

    /**
     * Runs only when the database file does not yet exist, building record with the columns that
     * the version-4 upgrade adds to older installs.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        //创建分享历史记录
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ");
        sql.append("record").append('(');
        sql.append("id INTEGER PRIMARY KEY,");
        sql.append("name TEXT,");
        sql.append("path TEXT,");
        sql.append("time INTEGER,");
        sql.append("type INTEGER,");
        sql.append("fileType INTEGER,");

        sql.append("ext_1 TEXT,");
        sql.append("ext_2 TEXT,");
        // The double space before TEXT matches the ALTER statements in onUpgrade and means nothing
        // to SQLite.
        sql.append("progress").append("  TEXT,");
        sql.append("length INTEGER,");
        sql.append("duration INTEGER,");
        sql.append("err INTEGER,");
        sql.append("w_to_h_ratio REAL");

        sql.append(");");

        if (null != sqLiteDatabase) {
            try {
                sqLiteDatabase.execSQL(sql.toString());
            } catch (Exception e) {
            }
        }
        createConnectTable(sqLiteDatabase);
        //创建用户反馈相关表
        FeedbackTable.createTable(sqLiteDatabase);
        QuestionTable.createTable(sqLiteDatabase);
        //Mobile 传输
        createTransferTable(sqLiteDatabase);
    }

    /**
     * Plain CREATE TABLE without IF NOT EXISTS, so a second call fails on the existing table and
     * the error is dropped; id is TEXT here, unlike the integer ids elsewhere.
     */
    private static void createConnectTable(SQLiteDatabase db) {
        // 连接历史纪录
        StringBuilder connectSql = new StringBuilder();
        connectSql.append("CREATE TABLE ");
        connectSql.append("connect").append('(');
        connectSql.append("id TEXT PRIMARY KEY,");
        connectSql.append("name TEXT,");
        connectSql.append("iconPath TEXT,");
        connectSql.append("lastTime INTEGER,");

        connectSql.append("ext_1 TEXT,");
        connectSql.append("ext_2 TEXT");

        connectSql.append(");");
        if (null != db) {
            try {
                db.execSQL(connectSql.toString());
            } catch (Exception connectException) {
            }
        }
    }

    /**
     * i is the old version and i1 the new; for example 2 to 4 skips the connect block but runs the
     * feedback block and the version-4 block.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        if (1 == i && i1 >= 2) {
            createConnectTable(sqLiteDatabase);
        }
        // Covers old version 1 as well as 2, so a jump from 1 to 4 gets these tables too.
        if (i <= 2 && i1 >= 3) {
            FeedbackTable.createTable(sqLiteDatabase);
            QuestionTable.createTable(sqLiteDatabase);
        }

        if (i < 4 && i1 >= 4) {
            String record = "record";
            StringBuilder sql1 = new StringBuilder();
            sql1.append("ALTER TABLE ").append(record).append(" ADD COLUMN ");
            sql1.append("progress").append("  TEXT");
            StringBuilder sql2 = new StringBuilder();
            sql2.append("ALTER TABLE ").append(record).append(" ADD COLUMN ");
            sql2.append("length").append("  INTEGER");
            StringBuilder sql3 = new StringBuilder();
            sql3.append("ALTER TABLE ").append(record).append(" ADD COLUMN ");
            sql3.append("duration").append("  INTEGER");
            StringBuilder sql4 = new StringBuilder();
            sql4.append("ALTER TABLE ").append(record).append(" ADD COLUMN ");
            sql4.append("err").append("  INTEGER");
            StringBuilder sql5 = new StringBuilder();
            sql5.append("ALTER TABLE ").append(record).append(" ADD COLUMN ");
            sql5.append("w_to_h_ratio").append("  REAL");

            // The five ALTERs share one try, so if one fails, for instance on a column that
            // already exists, the later ones are skipped; the transfer table is still created
            // after.
            try {
                sqLiteDatabase.execSQL(sql1.toString());
                sqLiteDatabase.execSQL(sql2.toString());
                sqLiteDatabase.execSQL(sql3.toString());
                sqLiteDatabase.execSQL(sql4.toString());
                sqLiteDatabase.execSQL(sql5.toString());
            } catch (Exception ignored) {
            }

            createTransferTable(sqLiteDatabase);
        }
    }

    /**
     * An empty body overrides the base class, which throws on a downgrade, so opening with a lower
     * version keeps the current schema.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * The table uses IF NOT EXISTS but the index does not, so on a repeat call the index statement
     * fails and is ignored; if CREATE TABLE fails, the index is not attempted.
     */
    private static void createTransferTable(SQLiteDatabase sqLiteDatabase) {
        StringBuilder createSql = new StringBuilder();
        createSql.append("CREATE TABLE IF NOT EXISTS ");
        createSql.append("transfer").append('(');
        createSql.append("id INTEGER PRIMARY KEY,");
        createSql.append("name TEXT,");
        createSql.append("path TEXT,");
        createSql.append("insert_time INTEGER,");
        createSql.append("update_time INTEGER,");
        createSql.append("trans_type INTEGER,");
        createSql.append("file_type INTEGER,");
        createSql.append("from_uid TEXT,");
        createSql.append("trans_state TEXT,");
        createSql.append("progress").append("  TEXT,");
        createSql.append("length INTEGER,");
        createSql.append("duration INTEGER,");
        createSql.append("err INTEGER,");
        // This column is w_h_ratio, while the record table names its ratio column w_to_h_ratio.
        createSql.append("w_h_ratio REAL");

        createSql.append(");");
        StringBuilder indexSql = new StringBuilder();
        indexSql.append("CREATE INDEX").append(" index_from_uid");
        indexSql.append(" ON ").append("transfer").append(" (").append("from_uid").append(")");
        if (sqLiteDatabase != null) {
            try {
                sqLiteDatabase.execSQL(createSql.toString());
                sqLiteDatabase.execSQL(indexSql.toString());
            } catch (Exception e) {
            }
        }
    }

}
