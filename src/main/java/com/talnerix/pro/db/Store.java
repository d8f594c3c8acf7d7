/*
 * Keeps the scanner's local SQLite data behind one shared instance: scan records, order headers,
 * stocktake tasks with their scanned serials, customers and suppliers. Writing a record also
 * creates an OPEN order header for its order number unless the record is a stocktake check, whose
 * order number is instead the stocktake task number. The merge methods take imported rows and drop
 * duplicates, while the query methods map fixed column lists back into Row or OrderStat objects.
 * "Today" is measured from midnight in UTC+8, and uploads are tracked by a 0/1 flag set by time
 * cutoff.
 */
package com.talnerix.pro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地记录仓库。
 */
public class Store {
    /**
     * Type codes stored in records.type; rows of TYPE_CHECK carry the stocktake task number in
     * order_no and never create an order header.
     */
    public static final String TYPE_IN = "IN";
    public static final String TYPE_OUT = "OUT";
    public static final String TYPE_CHECK = "CHECK";

    /**
     * Lazily created single instance shared by every caller of get.
     */
    private static Store inst;
    private final DbHelper helper;

    /**
     * Synchronized so that concurrent first calls build only one Store; it keeps the application
     * context so the singleton does not hold on to an activity or other short-lived context.
     */
    public static synchronized Store get(Context c) {
        if (inst == null) inst = new Store(c.getApplicationContext());
        return inst;
    }

    private Store(Context c) {
        helper = new DbHelper(c);
    }

    /**
     * Each call asks the helper for the database, and SQLiteOpenHelper hands back its cached
     * connection, so calling w() or r() per statement does not reopen the file.
     */
    private SQLiteDatabase w() { return helper.getWritableDatabase(); }
    private SQLiteDatabase r() { return helper.getReadableDatabase(); }

    // ── 写入 ──
    public long addRecord(String sn, String type, String orderNo, String customer,
                          String region, String warehouse, String jobNo, String operator, String deviceId,
                          String note, String supplier) {
        // Customer, region, warehouse, note and supplier are stored as empty text instead of null,
        // but order number, job number, operator and device id are stored exactly as passed.
        ContentValues cv = new ContentValues();
        cv.put("sn", sn);
        cv.put("type", type);
        cv.put("order_no", orderNo);
        cv.put("customer", customer == null ? "" : customer);
        cv.put("region", region == null ? "" : region);
        cv.put("warehouse", warehouse == null ? "" : warehouse);
        cv.put("job_no", jobNo);
        cv.put("operator", operator);
        cv.put("device_id", deviceId);
        cv.put("note", note == null ? "" : note);
        cv.put("supplier", supplier == null ? "" : supplier);
        cv.put("time", System.currentTimeMillis());
        cv.put("uploaded", 0);
        // The returned id is the new row id, or -1 if SQLite rejects the insert; the order header
        // below is still attempted in that case.
        long id = w().insert("records", null, cv);
        // Any non-null order number passes this check, including an empty one; with
        // CONFLICT_IGNORE an insert that hits an existing header is dropped, so the earlier header
        // keeps its fields and time.
        if (orderNo != null && !TYPE_CHECK.equals(type)) {
            ContentValues o = new ContentValues();
            o.put("order_no", orderNo);
            o.put("type", type);
            o.put("customer", customer == null ? "" : customer);
            o.put("region", region == null ? "" : region);
            o.put("warehouse", warehouse == null ? "" : warehouse);
            o.put("creator", operator);
            o.put("time", System.currentTimeMillis());
            o.put("status", "OPEN");
            w().insertWithOnConflict("orders", null, o, SQLiteDatabase.CONFLICT_IGNORE);
        }
        return id;
    }

    public void addToStocktakeDetail(String taskNo, String sn, String jobNo, String deviceId) {
        ContentValues cv = new ContentValues();
        cv.put("task_no", taskNo);
        cv.put("sn", sn);
        cv.put("job_no", jobNo);
        cv.put("device_id", deviceId);
        cv.put("time", System.currentTimeMillis());
        // CONFLICT_IGNORE drops an insert that conflicts with an existing detail row without an
        // error, so a repeated scan does not raise stocktakeCount.
        w().insertWithOnConflict("stocktake_detail", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * The cutoff is inclusive (time<=maxTime), while countAfter uses time>ts, so after marking up
     * to ts, countAfter(ts) counts exactly the records still newer than the cutoff.
     */
    public void markUploadedBefore(long maxTime) {
        w().execSQL("UPDATE records SET uploaded=1 WHERE time<=?",
                new Object[]{String.valueOf(maxTime)});
    }

    /**
     * Deletes by id alone; for IN and OUT records the order header stays even when its last record
     * is gone, and orderStats then reports a count of 0.
     */
    public void deleteRecord(Row r) {
        w().delete("records", "id=?", new String[]{String.valueOf(r.id)});
        // 若是盘点记录，同步移除盘点明细里该SN
        if (TYPE_CHECK.equals(r.type) && r.orderNo != null && r.orderNo.length() > 0) {
            w().delete("stocktake_detail", "task_no=? AND sn=?",
                    new String[]{r.orderNo, r.sn});
        }
    }

    /**
     * 清空所有业务数据（扫描记录、单据、盘点、客户）。返回 [记录数, 客户数]。
     */
    public int[] resetBusinessData() {
        // Counts are read before the deletes so the returned pair tells how many records and
        // customers were removed; suppliers are not cleared.
        int nr = countAll();
        int nc = countCustomers();
        w().delete("records", null, null);
        w().delete("orders", null, null);
        w().delete("stocktake_detail", null, null);
        w().delete("stocktake", null, null);
        w().delete("customers", null, null);
        return new int[]{nr, nc};
    }

    /**
     * Column positions follow ROW_COLS: 0 id through 9 time, 10 supplier with null turned into
     * empty text, 11 uploaded.
     */
    private static Row readRow(Cursor c) {
        Row r = new Row();
        r.id = c.getLong(0);
        r.sn = c.getString(1);
        r.type = c.getString(2);
        r.orderNo = c.getString(3);
        r.customer = c.getString(4);
        r.warehouse = c.getString(5);
        r.jobNo = c.getString(6);
        r.operator = c.getString(7);
        r.note = c.getString(8);
        r.ts = c.getLong(9);
        // ts keeps the raw milliseconds for sorting and merging, while timeStr is only a display
        // label with month, day and minute.
        r.timeStr = DateFormat.format("MM-dd HH:mm", c.getLong(9)).toString();
        // If a query selects fewer than 11 or 12 columns, reading the missing one fails and is
        // swallowed, leaving supplier as "" and uploaded as 0.
        try { r.supplier = c.getString(10); } catch (Exception ignore) {}
        try { r.uploaded = c.getInt(11); } catch (Exception ignore) {}
        return r;
    }

    // ── 查询 ──
    private static final String ROW_COLS =
            "id,sn,type,order_no,customer,warehouse,job_no,operator,note,time,IFNULL(supplier,''),uploaded";

    public List<Row> todayRecords() {
        // Start of the current day in UTC+8: shift now by 8 hours, take the remainder of a day,
        // subtract it; for example at 02:00 UTC (10:00 UTC+8) the remainder is 10 hours, so t0
        // lands on 16:00 UTC of the previous day, which is UTC+8 midnight.
        long t0 = System.currentTimeMillis() - (System.currentTimeMillis() + 8 * 3600000L) % 86400000L;
        return query(ROW_COLS + " FROM records WHERE time>=? ORDER BY time DESC LIMIT 200", t0);
    }

    public List<Row> todayRecords(String type) {
        long t0 = System.currentTimeMillis() - (System.currentTimeMillis() + 8 * 3600000L) % 86400000L;
        // Same midnight cutoff as the overload above, further restricted to one record type; the
        // newest 200 come first.
        return query(ROW_COLS + " FROM records WHERE type=? AND time>=? ORDER BY time DESC LIMIT 200", type, t0);
    }

    /**
     * Used to spot a repeat scan of the same serial and type since UTC+8 midnight; it only reads
     * and never blocks the insert itself.
     */
    public boolean snScannedToday(String sn, String type) {
        long t0 = System.currentTimeMillis() - (System.currentTimeMillis() + 8 * 3600000L) % 86400000L;
        Cursor c = r().rawQuery("SELECT 1 FROM records WHERE sn=? AND type=? AND time>=? LIMIT 1",
                new String[]{sn, type, String.valueOf(t0)});
        boolean has = c.moveToFirst();
        c.close();
        return has;
    }

    public List<Row> timeline(String sn) {
        return query(ROW_COLS + " FROM records WHERE sn=? ORDER BY time ASC", sn);
    }

    public List<Row> orderDetail(String orderNo) {
        return query(ROW_COLS + " FROM records WHERE order_no=? ORDER BY time ASC", orderNo);
    }

    public List<Row> byOperator(String kw) {
        // The keyword is wrapped in % on both sides and matched against operator name or job
        // number, so an empty keyword matches every non-null value.
        return query(ROW_COLS + " FROM records WHERE operator LIKE ? OR job_no LIKE ? ORDER BY time DESC LIMIT 200", "%" + kw + "%", "%" + kw + "%");
    }

    public List<Row> byCustomer(String name) {
        return query(ROW_COLS + " FROM records WHERE customer=? ORDER BY time DESC LIMIT 500", name);
    }

    public List<Row> search(String kw) {
        String like = "%" + kw + "%";
        // One pattern is bound five times, once for each searched column; results are newest
        // first, at most 200.
        return query(ROW_COLS + " FROM records WHERE sn LIKE ? OR order_no LIKE ? OR customer LIKE ? OR operator LIKE ? OR job_no LIKE ? ORDER BY time DESC LIMIT 200",
                like, like, like, like, like);
    }

    public List<String> searchCustomers(String kw) {
        List<String> out = new ArrayList<>();
        Cursor c = r().rawQuery("SELECT name, IFNULL(contact,''), IFNULL(phone,'') FROM customers WHERE name LIKE ? OR IFNULL(code,'') LIKE ? ORDER BY time DESC LIMIT 50",
                new String[]{"%" + kw + "%", "%" + kw + "%"});
        while (c.moveToNext()) {
            String name = c.getString(0);
            String contact = c.getString(1);
            String phone = c.getString(2);
            // Builds "name · contact phone" and drops the parts that are empty; for example name
            // A, no contact, phone 123 gives "A 123".
            StringBuilder sb = new StringBuilder(name);
            if (!contact.isEmpty()) sb.append(" · ").append(contact);
            if (!phone.isEmpty()) sb.append(" ").append(phone);
            out.add(sb.toString());
        }
        c.close();
        return out;
    }

    public boolean customerExists(String name) {
        Cursor c = r().rawQuery("SELECT 1 FROM customers WHERE name=? LIMIT 1", new String[]{name});
        boolean has = c.moveToFirst();
        c.close();
        return has;
    }

    public void addCustomer(String name, String code, String contact, String phone, String note) {
        // Names are unique only through this check-then-insert; a duplicate name returns silently
        // and leaves the stored customer unchanged.
        if (customerExists(name)) return;
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("code", code);
        cv.put("contact", contact);
        cv.put("phone", phone);
        cv.put("note", note);
        cv.put("time", System.currentTimeMillis());
        cv.put("updated", System.currentTimeMillis());
        w().insert("customers", null, cv);
    }

    public String customerNameByCode(String code) {
        // Null or empty codes return null early, so customers whose code is null (compared as
        // empty through IFNULL) can never be found by code.
        if (code == null || code.isEmpty()) return null;
        Cursor c = r().rawQuery("SELECT name FROM customers WHERE IFNULL(code,'')=? LIMIT 1", new String[]{code});
        String name = null;
        if (c.moveToFirst()) name = c.getString(0);
        c.close();
        return name;
    }

    public List<String> quickFindCustomers(String kw) {
        List<String> out = new ArrayList<>();
        // Returns bare names, newest first by time, at most 8, as suggestions; searchCustomers
        // instead returns display strings with contact and phone.
        String k = "%" + kw + "%";
        // 按 name 或 code 匹配（只返回客户名）
        Cursor c = r().rawQuery("SELECT name FROM customers WHERE name LIKE ? OR IFNULL(code,'') LIKE ? ORDER BY time DESC LIMIT 8",
                new String[]{k, k});
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        return out;
    }

    public boolean supplierExists(String name) {
        Cursor c = r().rawQuery("SELECT 1 FROM suppliers WHERE name=? LIMIT 1", new String[]{name});
        boolean has = c.moveToFirst();
        c.close();
        return has;
    }

    public void addSupplier(String name, String code, String note) {
        // Same check-then-insert rule as addCustomer: an existing name makes this a no-op.
        if (supplierExists(name)) return;
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("code", code);
        cv.put("note", note);
        cv.put("time", System.currentTimeMillis());
        w().insert("suppliers", null, cv);
    }

    public String supplierNameByCode(String code) {
        // Mirrors customerNameByCode: an empty code is rejected, and the first supplier whose code
        // matches exactly is returned.
        if (code == null || code.isEmpty()) return null;
        Cursor c = r().rawQuery("SELECT name FROM suppliers WHERE IFNULL(code,'')=? LIMIT 1", new String[]{code});
        String name = null;
        if (c.moveToFirst()) name = c.getString(0);
        c.close();
        return name;
    }

    public List<String> quickFindSuppliers(String kw) {
        List<String> out = new ArrayList<>();
        String k = "%" + kw + "%";
        // Suggestion lookup over supplier name or code, newest first, capped at 8.
        Cursor c = r().rawQuery("SELECT name FROM suppliers WHERE name LIKE ? OR IFNULL(code,'') LIKE ? ORDER BY time DESC LIMIT 8",
                new String[]{k, k});
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        return out;
    }

    public List<String> allCustomers() {
        // An empty keyword becomes the pattern %%, so this is the 50 newest customers as display
        // strings, not the whole table.
        return searchCustomers("");
    }

    /**
     * sqlPart must begin with ROW_COLS so that readRow's column positions line up; "SELECT " is
     * added here and each argument is bound as text.
     */
    public List<Row> query(String sqlPart, Object... args) {
        List<Row> out = new ArrayList<>();
        Cursor c = r().rawQuery("SELECT " + sqlPart, toStr(args));
        while (c.moveToNext()) {
            out.add(readRow(c));
        }
        c.close();
        return out;
    }

    /** 原始 Cursor 查询（调用方负责关闭） */
    public Cursor rawQuery(String sql, Object... args) {
        // Arguments go through the same text conversion as query.
        return r().rawQuery(sql, toStr(args));
    }

    /** 聚合导入：按 sn、type 和原始 time 去重，重复不入 */
    public boolean mergeRecord(String sn, String type, String orderNo, String customer,
                               String region, String warehouse, String jobNo, String operator,
                               String deviceId, String note, long ts, String supplier) {
        // Rows without a serial are refused; the duplicate key is serial, type and the imported
        // millisecond time, so the same scan imported twice is added once.
        if (sn == null || sn.isEmpty()) return false;
        Cursor c = r().rawQuery("SELECT 1 FROM records WHERE sn=? AND type=? AND time=? LIMIT 1",
                new String[]{sn, type, String.valueOf(ts)});
        boolean exists = c.moveToFirst();
        c.close();
        if (exists) return false;
        ContentValues cv = new ContentValues();
        cv.put("sn", sn);
        cv.put("type", type);
        // Unlike addRecord, every text field including order number, job, operator and device id
        // is turned from null into empty text, and the record keeps the imported time rather than
        // now.
        cv.put("order_no", orderNo == null ? "" : orderNo);
        cv.put("customer", customer == null ? "" : customer);
        cv.put("region", region == null ? "" : region);
        cv.put("warehouse", warehouse == null ? "" : warehouse);
        cv.put("job_no", jobNo == null ? "" : jobNo);
        cv.put("operator", operator == null ? "" : operator);
        cv.put("device_id", deviceId == null ? "" : deviceId);
        cv.put("note", note == null ? "" : note);
        cv.put("supplier", supplier == null ? "" : supplier);
        cv.put("time", ts);
        cv.put("uploaded", 0);
        w().insert("records", null, cv);
        // The header rule follows addRecord, but the header time is the imported record time; a
        // null order number stored as "" above still creates no header.
        if (orderNo != null && !TYPE_CHECK.equals(type)) {
            ContentValues o = new ContentValues();
            o.put("order_no", orderNo);
            o.put("type", type);
            o.put("customer", customer == null ? "" : customer);
            o.put("region", region == null ? "" : region);
            o.put("warehouse", warehouse == null ? "" : warehouse);
            o.put("creator", operator == null ? "" : operator);
            o.put("time", ts);
            o.put("status", "OPEN");
            w().insertWithOnConflict("orders", null, o, SQLiteDatabase.CONFLICT_IGNORE);
        }
        return true;
    }

    /** 客户聚合：以 name 为键 upsert；本地同名条目更新时间更晚时不覆盖。 */
    public boolean mergeCustomer(String name, String code, String contact, String phone, String note, long updated) {
        // The name is trimmed before matching and storing, so " A " and "A" are the same customer.
        if (name == null || name.trim().isEmpty()) return false;
        String n = name.trim();
        Cursor c = r().rawQuery("SELECT updated FROM customers WHERE name=? LIMIT 1", new String[]{n});
        boolean exists = c.moveToFirst();
        // 0 when absent, which leaves the comparison below unused on the insert path.
        long localUp = exists ? c.getLong(0) : 0L;
        c.close();
        ContentValues cv = new ContentValues();
        cv.put("name", n);
        cv.put("code", code == null ? "" : code);
        cv.put("contact", contact == null ? "" : contact);
        cv.put("phone", phone == null ? "" : phone);
        cv.put("note", note == null ? "" : note);
        // Both time and updated take the incoming stamp, so the newest-first customer searches
        // order merged rows by their update time.
        cv.put("time", updated);
        cv.put("updated", updated);
        if (exists) {
            // Older incoming data loses; equal stamps overwrite, so local 1000 against incoming
            // 900 returns false, while incoming 1000 rewrites the row and returns true.
            if (updated < localUp) return false;
            w().update("customers", cv, "name=?", new String[]{n});
        } else {
            w().insert("customers", null, cv);
        }
        return true;
    }

    /**
     * String.valueOf turns numbers such as timestamps into their decimal text, and a null element
     * into the text "null".
     */
    private static String[] toStr(Object[] a) {
        String[] s = new String[a.length];
        for (int i = 0; i < a.length; i++) s[i] = String.valueOf(a[i]);
        return s;
    }

    // ── 单据管理 ──
    public static class OrderStat {
        public String orderNo, type, customer, warehouse, creator, timeStr;
        public int count;
    }

    public List<OrderStat> orderStats() {
        List<OrderStat> out = new ArrayList<>();
        Cursor c = r().rawQuery(
                "SELECT o.order_no,o.type,IFNULL(o.customer,''),IFNULL(o.warehouse,''),o.creator,o.time,"
                + "(SELECT COUNT(*) FROM records r WHERE r.order_no=o.order_no)"
                + " FROM orders o ORDER BY o.time DESC LIMIT 200", null);
        while (c.moveToNext()) {
            OrderStat s = new OrderStat();
            s.orderNo = c.getString(0);
            s.type = c.getString(1);
            s.customer = c.getString(2);
            s.warehouse = c.getString(3);
            s.creator = c.getString(4);
            s.timeStr = DateFormat.format("MM-dd HH:mm", c.getLong(5)).toString();
            s.count = c.getInt(6);
            out.add(s);
        }
        c.close();
        return out;
    }

    // ── 盘点 ──
    public String createStocktake(String name, String warehouse) {
        // Task numbers have one-second resolution; a second call within the same second yields the
        // same number, and createStocktakeWithNo then returns it without adding a task.
        String taskNo = "PD" + DateFormat.format("yyyyMMdd-HHmmss", System.currentTimeMillis());
        return createStocktakeWithNo(taskNo, name, warehouse);
    }

    public String createStocktakeWithNo(String taskNo, String name, String warehouse) {
        // Idempotent on task number: an existing task is returned as is, and its name and
        // warehouse are not updated.
        Cursor c = r().rawQuery("SELECT 1 FROM stocktake WHERE task_no=? LIMIT 1", new String[]{taskNo});
        boolean exists = c.moveToFirst();
        c.close();
        if (exists) return taskNo;
        ContentValues cv = new ContentValues();
        cv.put("task_no", taskNo);
        cv.put("name", name);
        cv.put("warehouse", warehouse);
        cv.put("start_time", System.currentTimeMillis());
        w().insert("stocktake", null, cv);
        return taskNo;
    }

    public String openTaskNo() {
        // Picks the most recently started task still marked OPEN; null when none is open.
        Cursor c = r().rawQuery("SELECT task_no FROM stocktake WHERE status='OPEN' ORDER BY start_time DESC LIMIT 1", null);
        String t = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return t;
    }

    public void finishStocktake(String taskNo) {
        // Once DONE, the task is skipped by openTaskNo, but its detail rows are kept and can still
        // be counted or listed.
        w().execSQL("UPDATE stocktake SET status='DONE' WHERE task_no=?", new String[]{taskNo});
    }

    public int stocktakeCount(String taskNo) {
        Cursor c = r().rawQuery("SELECT COUNT(*) FROM stocktake_detail WHERE task_no=?", new String[]{taskNo});
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    /**
     * Newest scans first, capped at 500, while stocktakeCount counts every row of the task.
     */
    public List<String> stocktakeSns(String taskNo) {
        List<String> out = new ArrayList<>();
        Cursor c = r().rawQuery("SELECT sn FROM stocktake_detail WHERE task_no=? ORDER BY time DESC LIMIT 500", new String[]{taskNo});
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        return out;
    }

    public int countTypeToday(String type) {
        // Same UTC+8 midnight cutoff as todayRecords, counting every record of the type with no
        // 200-row cap.
        long t0 = System.currentTimeMillis() - (System.currentTimeMillis() + 8 * 3600000L) % 86400000L;
        Cursor c = r().rawQuery("SELECT COUNT(*) FROM records WHERE type=? AND time>=?", new String[]{type, String.valueOf(t0)});
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    public int countAll() {
        Cursor c = r().rawQuery("SELECT COUNT(*) FROM records", null);
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    public int countAfter(long ts) {
        // Strictly after ts, so a record stamped exactly at ts is left out.
        Cursor c = r().rawQuery("SELECT COUNT(*) FROM records WHERE time>?", new String[]{String.valueOf(ts)});
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    public int countCustomers() {
        Cursor c = r().rawQuery("SELECT COUNT(*) FROM customers", null);
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    // ── 实体 ──
    public static class Row {
        public long id;
        public String sn;
        public String type;
        /**
         * Maps the three type codes to Chinese labels for display and returns any other code
         * unchanged, null included.
         */
        public String typeCn() {
            if (TYPE_IN.equals(type)) return "入库";
            if (TYPE_OUT.equals(type)) return "出库";
            if (TYPE_CHECK.equals(type)) return "盘点";
            return type;
        }
        public String orderNo;
        public String customer;
        public String supplier = "";
        public String warehouse;
        public String jobNo;
        public String operator;
        public String note;
        public String timeStr;
        /**
         * Raw record time in milliseconds, the value mergeRecord compares to drop duplicates.
         */
        public long ts;
        /**
         * 0 until markUploadedBefore covers the record's time, then 1.
         */
        public int uploaded;
    }
}
