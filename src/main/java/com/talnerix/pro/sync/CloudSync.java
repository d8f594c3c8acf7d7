/*
 * Talks to the cloud over plain HTTP with JSON bodies: it fetches and filters the server
 * directory, logs in and stores the returned uid, tprefix and server url, and uploads the full
 * backup. pushSoon and the LAN loop in SyncService both end in upload. Every caller must run
 * upload off the main thread, because http blocks on the network. The only shared in-memory state
 * is the single scheduler thread and the pushPending flag; everything else lives in stored
 * settings, where last_upload_ts links upload to waiting.
 */
package com.talnerix.pro.sync;

import android.content.Context;

import com.talnerix.pro.db.Store;
import com.talnerix.pro.export.Exporter;
import com.talnerix.pro.util.U;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** 云端：服务器列表、登录、扫码后推送；上传例程与局域网同步共用。 */
public class CloudSync {
    /** 服务器目录地址的默认值；设置项 cloud_dir_url 可改指别处。 */
    public static final String DIR_URL = "http://cloud.talnerix.com/servers";
    /**
     * Delay before a scheduled push; scans that land within this second are covered by the one
     * pending upload.
     */
    private static final long PUSH_DELAY_MS = 1000;

    /**
     * One thread, so scheduled uploads never overlap each other.
     */
    private static final ScheduledExecutorService bg = Executors.newSingleThreadScheduledExecutor();
    /**
     * True from the moment a push is scheduled until its task starts; it keeps a second push from
     * being queued meanwhile.
     */
    private static final AtomicBoolean pushPending = new AtomicBoolean();

    /**
     * A uid of "0" is written to mean logged out, so both it and an empty value count as not
     * logged in.
     */
    public static boolean loggedIn(Context ctx) {
        String uid = U.get(ctx, "cloud_uid", "");
        return !uid.isEmpty() && !"0".equals(uid);
    }

    /** 待上传条数：上传标记 last_upload_ts 之后的记录（同步页与局域网循环共用）。 */
    public static int waiting(Context ctx) {
        // With nothing uploaded yet the mark is 0, so every record counts as waiting.
        return Store.get(ctx).countAfter(Long.parseLong(U.get(ctx, "last_upload_ts", "0")));
    }

    /** 服务器列表：[{"name":..,"url":..},..]；空或坏文本得空表。 */
    public static List<JSONObject> parseServers(String json) {
        // Entries that are not objects, or that lack a non-empty url, are skipped; a text that is
        // not a JSON array throws before the loop and yields the empty list.
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null && !o.optString("url", "").isEmpty()) out.add(o);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** 拉取服务器列表（须在后台线程）；至少一台时存入 cloud_servers_json 并返回，失败返回 ""。 */
    public static String fetchServersJson(Context ctx) {
        try {
            Resp r = http("GET", U.get(ctx, "cloud_dir_url", DIR_URL), null);
            // A 200 whose list holds no usable server is treated like a failure, so a bad
            // directory never replaces the saved list.
            if (r.code != 200 || parseServers(r.body).isEmpty()) return "";
            U.put(ctx, "cloud_servers_json", r.body);
            return r.body;
        } catch (Exception e) {
            return "";
        }
    }

    /** 登录（须在后台线程）：成功返回 ""，否则返回要显示的错误。 */
    public static String login(Context ctx, JSONObject srv, String phone, String pwd) {
        String url = srv.optString("url", "");
        try {
            JSONObject req = new JSONObject().put("phone", phone).put("pwd", pwd);
            Resp r = http("POST", url + "/login", req.toString());
            // The body is parsed before the status is checked, so an error page that is not JSON
            // reports the bad-answer message rather than the status code.
            JSONObject ans = new JSONObject(r.body);
            // Prefers the server's msg; otherwise the text carries the code, so a 500 without msg
            // gives the failure text ending in (500).
            if (r.code != 200 || !ans.optBoolean("ok")) return ans.optString("msg", "登录失败（" + r.code + "）");
            // A missing uid is stored as empty, which loggedIn then reads as logged out.
            U.put(ctx, "cloud_uid", ans.optString("uid", ""));
            U.put(ctx, "cloud_phone", phone);
            U.put(ctx, "cloud_tprefix", ans.optString("tprefix", ""));
            U.put(ctx, "cloud_url", url);
            return "";
        } catch (org.json.JSONException e) {
            return "服务器应答异常";
        } catch (Exception e) {
            return "网络连接失败：" + e.getMessage();
        }
    }

    /** 云模式且已登录时，稍后在后台上传一次（短时间内多次扫码合并为一次）。 */
    public static void pushSoon(Context ctx) {
        if (!"1".equals(U.get(ctx, "cloud_mode", "0")) || !loggedIn(ctx)) return;
        Context app = ctx.getApplicationContext();
        // Only the caller that flips the flag from false to true schedules a push; the others
        // return, and their records still go out because the task builds its backup when it runs.
        if (!pushPending.compareAndSet(false, true)) return;
        bg.schedule(() -> {
            // Cleared before uploading, so a scan during a running upload schedules one more push
            // rather than being missed.
            pushPending.set(false);
            upload(app, U.get(app, "cloud_url", "") + "/upload");
        }, PUSH_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * 上传例程（云端与局域网共用，须在后台线程）：POST 全量备份 JSON；200 时把已发送的记录标为已上传、
     * 记下上传标记 last_upload_ts 并播报。返回结果文字。
     */
    public static String upload(Context ctx, String url) {
        Store store = Store.get(ctx);
        try {
            // The whole backup is sent each time, not only the waiting records.
            JSONObject body = Exporter.buildBackupJson(store);
            JSONArray recs = body.getJSONArray("records");
            Resp r = http("POST", url, body.toString());
            if (r.code != 200) return "上传失败（" + r.code + "）";
            // A 200 with a non-JSON body throws here, before any record is marked, so those
            // records stay waiting.
            JSONObject ans = new JSONObject(r.body);
            // With no records nothing is marked and last_upload_ts keeps its old value, yet
            // success is still announced.
            if (recs.length() > 0) {
                // records are ordered by time, so the last one is the newest sent
                long newest = recs.getJSONObject(recs.length() - 1).getLong("ts");
                store.markUploadedBefore(newest);
                U.put(ctx, "last_upload_ts", String.valueOf(newest));
            }
            U.speak(ctx, "上传成功");
            return "上传成功：发送 " + recs.length() + " 条，对方共 " + ans.optInt("total") + " 条";
        } catch (Exception e) {
            return "上传失败：" + e.getMessage();
        }
    }

    /**
     * Status code and body text of one response.
     */
    private static class Resp { int code; String body; }

    private static Resp http(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Five seconds to connect and fifteen to read; a timeout surfaces as an exception to
            // the caller.
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            Resp r = new Resp();
            r.code = c.getResponseCode();
            // Codes of 400 and up are read from the error stream, which can be null; the body is
            // then empty.
            InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (in != null) try (InputStream is = in) {
                byte[] buf = new byte[8192];
                for (int n; (n = is.read(buf)) > 0; ) bo.write(buf, 0, n);
            }
            // Always decoded as UTF-8, whatever charset the server names.
            r.body = bo.toString("UTF-8");
            return r;
        } finally {
            // Runs on success and on any exception, so no connection is left open.
            c.disconnect();
        }
    }
}
