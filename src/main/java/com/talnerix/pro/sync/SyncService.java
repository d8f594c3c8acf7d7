/*
 * Uploads to the desktop hub over the LAN. start launches at most one background loop per process,
 * and each round of that loop calls autoPush. pushHub builds the hub url and hands the work to
 * CloudSync.upload.
 */
package com.talnerix.pro.sync;

import android.content.Context;

import com.talnerix.pro.util.U;

import java.util.concurrent.atomic.AtomicBoolean;

/** 局域网同步：每进程一个后台循环，开着自动上传、填了电脑端地址且有待上传记录时，隔一阵上传一次。 */
public class SyncService {
    private static final long INTERVAL_MS = 60000;
    private static final AtomicBoolean started = new AtomicBoolean();

    public static void start(Context ctx) {
        // Only the first call starts the thread; later calls return at once.
        if (!started.compareAndSet(false, true)) return;
        Context app = ctx.getApplicationContext();
        Thread t = new Thread(() -> {
            // The first round runs immediately, then one round runs per minute.
            while (true) {
                autoPush(app);
                try { Thread.sleep(INTERVAL_MS); } catch (InterruptedException e) { return; }
            }
        }, "lan-sync");
        // A daemon thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    /** 循环的一轮：开着自动上传且有待上传记录（同步页「待上传」同一计数）时才上传。 */
    public static void autoPush(Context app) {
        // A missing setting counts as on.
        if (!"1".equals(U.get(app, "sync_lan_auto", "1"))) return;
        if (CloudSync.waiting(app) > 0) pushHub(app);
    }

    /** 立即上传到电脑端（须在后台线程）；结果存入 hub_last 并返回。 */
    public static String pushHub(Context ctx) {
        String hub = U.get(ctx, "hub_ip", "").trim();
        if (hub.isEmpty()) return "未设置电脑端地址";
        String r = CloudSync.upload(ctx, (hub.startsWith("http") ? hub : "http://" + hub) + "/upload");
        // Written after every attempt, failures included, but not when no address is set.
        U.put(ctx, "hub_last", U.now() + " " + r);
        return r;
    }
}
