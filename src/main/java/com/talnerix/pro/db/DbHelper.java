/*
 * Creates and migrates the local SQLite schema for scan records, customers, orders, stocktake
 * tasks with their scanned serials, and suppliers. A fresh install builds every table at version 3
 * in onCreate, while onUpgrade brings older files forward step by step. Both paths share
 * ensureSuppliers, so the suppliers table is defined once and is created idempotently.
 */
package com.talnerix.pro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "sdsm_pro.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files; each step there
     * runs when the old version is below its threshold.
     */
    public static final int DB_VERSION = 3;

    public DbHelper(Context ctx) { super(ctx, DB_NAME, null, DB_VERSION); }

    @Override public void onCreate(SQLiteDatabase db) {
        // The supplier column is already part of records here, so the version 2 ALTER in onUpgrade
        // matters only for files created at version 1.
        db.execSQL("CREATE TABLE records(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "sn TEXT NOT NULL,type TEXT NOT NULL,order_no TEXT,customer TEXT," +
            "region TEXT,warehouse TEXT,job_no TEXT,operator TEXT,device_id TEXT," +
            "note TEXT,supplier TEXT,time INTEGER NOT NULL," +
            "uploaded INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX idx_records_sn ON records(sn)");
        db.execSQL("CREATE INDEX idx_records_order ON records(order_no)");
        db.execSQL("CREATE INDEX idx_records_time ON records(time)");
        db.execSQL("CREATE INDEX idx_records_type_time ON records(type,time)");

        db.execSQL("CREATE TABLE customers(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL," +
            "code TEXT,contact TEXT,phone TEXT,note TEXT,time INTEGER,updated INTEGER)");
        db.execSQL("CREATE INDEX idx_customers_name ON customers(name)");

        db.execSQL("CREATE TABLE orders(" +
            "order_no TEXT PRIMARY KEY,type TEXT NOT NULL,customer TEXT," +
            "region TEXT,warehouse TEXT,creator TEXT,note TEXT," +
            "time INTEGER,status TEXT DEFAULT 'OK')");

        db.execSQL("CREATE TABLE stocktake(task_no TEXT PRIMARY KEY,name TEXT," +
            "warehouse TEXT,status TEXT DEFAULT 'OPEN',start_time INTEGER)");
        // The composite key lets a serial appear once per task, so a second insert of the same
        // task_no and sn pair violates the key.
        db.execSQL("CREATE TABLE stocktake_detail(task_no TEXT,sn TEXT,job_no TEXT," +
            "device_id TEXT,time INTEGER,PRIMARY KEY(task_no,sn))");
        db.execSQL("CREATE INDEX idx_sd_task ON stocktake_detail(task_no)");

        ensureSuppliers(db);
    }

    /** 供应商表（v3），不存在时创建。 */
    public static void ensureSuppliers(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS suppliers(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL," +
            "code TEXT,note TEXT,time INTEGER)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_suppliers_name ON suppliers(name)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // The steps are not exclusive: for example, oldV 1 first adds the supplier column, then
        // also creates the suppliers table.
        if (oldV < 2) {
            try { db.execSQL("ALTER TABLE records ADD COLUMN supplier TEXT DEFAULT ''"); }
            catch (Exception ignore) {} // 列已存在忽略
        }
        if (oldV < 3) {
            ensureSuppliers(db);
        }
    }
}
