/*
 * Writes app data to files on external storage: scan records go to a one-sheet spreadsheet with a
 * header row, and a JSON backup holds records, customers and stocktake tasks, each task with its
 * detail rows. dir picks the output folder. It prefers a folder at the shared storage root and
 * switches to an app-specific folder when that one is not a writable directory. Both export
 * methods return the absolute path of the written file, or null if any step throws, and they close
 * their writer in finally. The backup JSON can be built as an in-memory object or streamed to a
 * Writer, and both ways run the same queries and emit the same keys and values.
 */
package com.talnerix.pro.export;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.format.DateFormat;

import com.talnerix.pro.db.Store;
import com.talnerix.pro.util.U;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Excel / JSON export. Excel is written with jxl. */
public class Exporter {
    /**
     * Any exception from mkdirs on the shared folder is swallowed, and the isDirectory/canWrite
     * check then decides the result. The fallback folder is returned without a further check, so a
     * failure there only shows up later, when an export opens its file and returns null.
     */
    public static File dir(Context ctx) {
        File d = new File(Environment.getExternalStorageDirectory(), "闪电扫码导出");
        try { if (!d.exists()) d.mkdirs(); } catch (Throwable ignored) {}
        if (!(d.isDirectory() && d.canWrite())) {
            d = new File(ctx.getExternalFilesDir(null), "闪电扫码Pro");
            if (!d.exists()) d.mkdirs();
        }
        return d;
    }

    /**
     * The file name is tag, an underscore, U.stamp() and ".xls". Row 0 holds the nine headers and
     * record r goes to row r+1, with columns in header order. Null optional fields become empty
     * text through nz; sn, typeCn() and timeStr are passed as they are.
     */
    public static String exportRecords(Context ctx, String tag, String sheetName, List<Store.Row> rows) {
        WritableWorkbook wb = null; String path = null;
        try {
            File f = new File(dir(ctx), tag + "_" + U.stamp() + ".xls");
            wb = Workbook.createWorkbook(f);
            WritableSheet s = wb.createSheet(sheetName, 0);
            String[] h = {"SN条码", "类型", "单据号", "客户", "仓库", "工号", "经手人", "时间", "备注"};
            // jxl Label takes the column first, then the row, so this fills row 0 across columns 0
            // to 8.
            for (int i = 0; i < h.length; i++) s.addCell(new Label(i, 0, h[i]));
            for (int r = 0; r < rows.size(); r++) {
                Store.Row x = rows.get(r);
                // The offset keeps data below the header, so rows.get(0) lands in spreadsheet row
                // 1.
                int rr = r + 1;
                s.addCell(new Label(0, rr, x.sn));
                s.addCell(new Label(1, rr, x.typeCn()));
                s.addCell(new Label(2, rr, nz(x.orderNo)));
                s.addCell(new Label(3, rr, nz(x.customer)));
                s.addCell(new Label(4, rr, nz(x.warehouse)));
                s.addCell(new Label(5, rr, nz(x.jobNo)));
                s.addCell(new Label(6, rr, nz(x.operator)));
                s.addCell(new Label(7, rr, x.timeStr));
                s.addCell(new Label(8, rr, nz(x.note)));
            }
            // Cells exist only in memory until write(), and close() alone would not save them, so
            // write must come before the finally block.
            wb.write();
            // The path is set only after write succeeds, so any earlier exception leaves null for
            // the caller.
            path = f.getAbsolutePath();
        } catch (Exception e) {
            path = null;
        } finally {
            // A failing close is ignored, so a path already set is still returned.
            if (wb != null) try { wb.close(); } catch (Exception ignored) {}
        }
        return path;
    }

    /**
     * Streams the backup straight into the file through writeBackupJson instead of building the
     * whole JSON object first.
     */
    public static String exportBackup(Context ctx, Store db) {
        FileWriter fw = null;
        String path = null;
        try {
            File f = new File(dir(ctx), "备份包_" + U.stamp() + ".json");
            fw = new FileWriter(f);
            writeBackupJson(db, fw);
            path = f.getAbsolutePath();
        } catch (Exception e) {
            path = null;
        } finally {
            // Closing flushes the FileWriter's buffered tail. An exception here is ignored, so the
            // path set above is still returned.
            if (fw != null) try { fw.close(); } catch (Exception ignored) {}
        }
        return path;
    }

    // ---- JSON backup (备份包) ----
    // 在内存中构建完整备份对象：
    // {"records":[...],"customers":[...],"stocktakes":[...]}
    public static JSONObject buildBackupJson(Store db) throws JSONException {
        // Each array is filled completely, and its cursor closed, before the next query reuses c.
        JSONObject root = new JSONObject();
        // records
        JSONArray recs = new JSONArray();
        // IFNULL makes every text column a string, so no key is dropped; JSONObject.put with a
        // null value removes the key.
        Cursor c = db.rawQuery("SELECT IFNULL(sn,''),IFNULL(type,''),IFNULL(order_no,''),IFNULL(customer,''),IFNULL(region,''),IFNULL(warehouse,''),IFNULL(job_no,''),IFNULL(operator,''),IFNULL(device_id,''),IFNULL(note,''),time,IFNULL(supplier,'') FROM records ORDER BY time");
        while (c.moveToNext()) {
            JSONObject o = new JSONObject();
            o.put("sn", c.getString(0)); o.put("type", c.getString(1));
            o.put("order_no", c.getString(2)); o.put("customer", c.getString(3));
            o.put("region", c.getString(4)); o.put("warehouse", c.getString(5));
            o.put("job_no", c.getString(6)); o.put("operator", c.getString(7));
            o.put("device_id", c.getString(8)); o.put("note", c.getString(9));
            // The formatted time has no year, so ts keeps the raw millisecond value needed for an
            // exact restore.
            o.put("time", DateFormat.format("MM-dd HH:mm", c.getLong(10)).toString());
            o.put("ts", c.getLong(10));
            o.put("supplier", c.getString(11));
            recs.put(o);
        }
        c.close(); root.put("records", recs);
        // customers
        JSONArray cs = new JSONArray();
        // Newest customers come first. A null updated is exported as ts 0, and because NULL sorts
        // lowest those rows come last.
        c = db.rawQuery("SELECT name,IFNULL(code,''),IFNULL(contact,''),IFNULL(phone,''),IFNULL(note,''),IFNULL(updated,0) FROM customers ORDER BY updated DESC");
        while (c.moveToNext()) {
            JSONObject o = new JSONObject();
            o.put("name", c.getString(0)); o.put("code", c.getString(1));
            o.put("contact", c.getString(2)); o.put("phone", c.getString(3));
            o.put("note", c.getString(4)); o.put("ts", c.getLong(5));
            cs.put(o);
        }
        c.close(); root.put("customers", cs);
        // stocktakes
        JSONArray stocktakes = new JSONArray();
        // A null status is exported as OPEN.
        c = db.rawQuery("SELECT task_no,IFNULL(name,''),IFNULL(warehouse,''),start_time,IFNULL(status,'OPEN') FROM stocktake ORDER BY start_time DESC");
        while (c.moveToNext()) {
            JSONObject t = new JSONObject();
            t.put("task_no", c.getString(0)); t.put("name", c.getString(1));
            t.put("warehouse", c.getString(2)); t.put("start_time", c.getLong(3));
            t.put("status", c.getString(4));
            JSONArray det = new JSONArray();
            // One detail query runs per task, bound to that task's task_no. Its cursor is closed
            // before the outer cursor moves on.
            Cursor d = db.rawQuery("SELECT sn,IFNULL(job_no,''),IFNULL(device_id,''),time FROM stocktake_detail WHERE task_no=? ORDER BY time", new String[]{c.getString(0)});
            while (d.moveToNext()) {
                JSONObject dd = new JSONObject();
                dd.put("sn", d.getString(0)); dd.put("job_no", d.getString(1));
                dd.put("device_id", d.getString(2)); dd.put("ts", d.getLong(3));
                det.put(dd);
            }
            d.close(); t.put("detail", det);
            stocktakes.put(t);
        }
        c.close(); root.put("stocktakes", stocktakes);
        return root;
    }

    /** 流式写出备份 JSON，内存常驻极低。 */
    public static void writeBackupJson(Store db, Writer w) throws Exception {
        // One StringBuilder is cleared and reused for every row, and each row is written as soon
        // as it is read, so memory holds about one row rather than the whole backup. The caller
        // owns the Writer and closes it.
        StringBuilder sb = new StringBuilder(4096);
        w.write("{\"records\":[");
        Cursor c = db.rawQuery("SELECT IFNULL(sn,''),IFNULL(type,''),IFNULL(order_no,''),IFNULL(customer,''),IFNULL(region,''),IFNULL(warehouse,''),IFNULL(job_no,''),IFNULL(operator,''),IFNULL(device_id,''),IFNULL(note,''),time,IFNULL(supplier,'') FROM records ORDER BY time");
        boolean first = true;
        while (c.moveToNext()) {
            // A comma goes before every element except the first: three rows give {..},{..},{..},
            // and no rows give an empty array.
            if (!first) w.write(","); first = false;
            sb.setLength(0);
            // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and
            // control characters. Long values are appended bare because they are valid JSON
            // numbers.
            sb.append("{\"sn\":").append(JSONObject.quote(c.getString(0)))
              .append(",\"type\":").append(JSONObject.quote(c.getString(1)))
              .append(",\"order_no\":").append(JSONObject.quote(c.getString(2)))
              .append(",\"customer\":").append(JSONObject.quote(c.getString(3)))
              .append(",\"region\":").append(JSONObject.quote(c.getString(4)))
              .append(",\"warehouse\":").append(JSONObject.quote(c.getString(5)))
              .append(",\"job_no\":").append(JSONObject.quote(c.getString(6)))
              .append(",\"operator\":").append(JSONObject.quote(c.getString(7)))
              .append(",\"device_id\":").append(JSONObject.quote(c.getString(8)))
              .append(",\"note\":").append(JSONObject.quote(c.getString(9)))
              .append(",\"time\":").append(JSONObject.quote(DateFormat.format("MM-dd HH:mm", c.getLong(10)).toString()))
              .append(",\"ts\":").append(c.getLong(10))
              .append(",\"supplier\":").append(JSONObject.quote(c.getString(11)))
              .append("}");
            w.write(sb.toString());
        }
        // Closing one array and opening the next key in a single write keeps the text valid even
        // when an array is empty, for example "records":[],"customers":[.
        c.close(); w.write("],\"customers\":[");
        c = db.rawQuery("SELECT name,IFNULL(code,''),IFNULL(contact,''),IFNULL(phone,''),IFNULL(note,''),IFNULL(updated,0) FROM customers ORDER BY updated DESC");
        first = true;
        while (c.moveToNext()) {
            if (!first) w.write(","); first = false;
            sb.setLength(0);
            sb.append("{\"name\":").append(JSONObject.quote(c.getString(0)))
              .append(",\"code\":").append(JSONObject.quote(c.getString(1)))
              .append(",\"contact\":").append(JSONObject.quote(c.getString(2)))
              .append(",\"phone\":").append(JSONObject.quote(c.getString(3)))
              .append(",\"note\":").append(JSONObject.quote(c.getString(4)))
              .append(",\"ts\":").append(c.getLong(5)).append("}");
            w.write(sb.toString());
        }
        c.close(); w.write("],\"stocktakes\":[");
        c = db.rawQuery("SELECT task_no,IFNULL(name,''),IFNULL(warehouse,''),start_time,IFNULL(status,'OPEN') FROM stocktake ORDER BY start_time DESC");
        first = true;
        while (c.moveToNext()) {
            if (!first) w.write(","); first = false;
            sb.setLength(0);
            // The detail array is opened inside this task's text and closed by the "]}" written
            // after its rows, which also ends the task object.
            sb.append("{\"task_no\":").append(JSONObject.quote(c.getString(0)))
              .append(",\"name\":").append(JSONObject.quote(c.getString(1)))
              .append(",\"warehouse\":").append(JSONObject.quote(c.getString(2)))
              .append(",\"start_time\":").append(c.getLong(3))
              .append(",\"status\":").append(JSONObject.quote(c.getString(4)))
              .append(",\"detail\":[");
            w.write(sb.toString());
            // Each task gets its own comma flag, so the first detail of every task has no leading
            // comma.
            boolean fd = true;
            Cursor d = db.rawQuery("SELECT sn,IFNULL(job_no,''),IFNULL(device_id,''),time FROM stocktake_detail WHERE task_no=? ORDER BY time", new String[]{c.getString(0)});
            while (d.moveToNext()) {
                if (!fd) w.write(",");
                fd = false;
                sb.setLength(0);
                sb.append("{\"sn\":").append(JSONObject.quote(d.getString(0)))
                  .append(",\"job_no\":").append(JSONObject.quote(d.getString(1)))
                  .append(",\"device_id\":").append(JSONObject.quote(d.getString(2)))
                  .append(",\"ts\":").append(d.getLong(3)).append("}");
                w.write(sb.toString());
            }
            d.close(); w.write("]}");
        }
        // Closes the stocktakes array and the root object.
        c.close(); w.write("]}");
    }

    private static File downloads(Context ctx) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }
    /**
     * Used for the spreadsheet cells, where a null optional field is written as empty text.
     */
    private static String nz(String s) { return s == null ? "" : s; }
}
