/*
 * Starts SyncService when the application process is created, provided the "sync_lan_auto" value
 * read at that moment equals "1".
 */
package com.talnerix.pro;

import android.app.Application;

import com.talnerix.pro.sync.SyncService;
import com.talnerix.pro.util.U;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // 启动时拉起局域网同步（默认开启）
        if ("1".equals(U.get(this, "sync_lan_auto", "1"))) {
            SyncService.start(this);
        }
    }
}
