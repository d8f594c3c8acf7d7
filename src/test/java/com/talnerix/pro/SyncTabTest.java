/*
 * Exercises the sync tab (tab index 4): its record and pending-upload counts, and backing up,
 * clearing and restoring local data. It also covers the cloud button that hands over to
 * LoginActivity, and the auto-sync switch. Settings go through U.put and U.get, the same
 * preferences the app reads. One test seeds them before relaunching, and another checks what the
 * switch writes.
 */
package com.talnerix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Switch;

import com.talnerix.pro.db.Store;
import com.talnerix.pro.export.Exporter;
import com.talnerix.pro.ui.LoginActivity;
import com.talnerix.pro.ui.MainActivity;
import com.talnerix.pro.util.U;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

/** Jobs 9, 11 and 12: the 同步 tab; backup, clear, restore; cloud button; auto switch. */
@RunWith(RobolectricTestRunner.class)
public class SyncTabTest {
    private MainActivity a;

    @Before public void setUp() throws Exception { Ui.reset(); a = Ui.main(); }

    @Test public void backupClearAndRestore() throws Exception {
        View scan = Ui.page(a);
        Ui.type(scan, R.id.etCust, "东方");
        Ui.scan(scan, "BK0001");
        Ui.scan(scan, "BK0002");
        // Plants an older backup in the export directory, holding one record and no customers, so
        // the restore list has two entries to order.
        try (FileWriter w = new FileWriter(new File(Exporter.dir(a), "备份包_20200101_000000.json"))) {
            w.write("{\"records\":[{\"sn\":\"OLD001\",\"type\":\"IN\",\"ts\":1577808000000}],\"customers\":[]}");
        }
        View v = Ui.tab(a, 4);
        assertEquals("本机记录 2 条 · 待上传 2 条", Ui.text(v, R.id.tvStat));

        Ui.click(v, R.id.btnBackup);
        // The toast carries the new backup's path after a fixed prefix, and that file must exist.
        assertTrue(new File(Ui.toast().replace("已备份：\n", "")).isFile());

        Ui.click(v, R.id.btnInit);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("已清空：记录 2 条，客户 1 个", Ui.toast());
        assertEquals("本机记录 0 条 · 待上传 0 条", Ui.text(v, R.id.tvStat));

        Ui.click(v, R.id.btnRestore);
        String items = Ui.dialogText();
        // The backup named with U.day() is listed before the older planted one.
        assertTrue(items.indexOf("备份包_" + U.day()) < items.indexOf("备份包_20200101_000000.json"));
        Ui.pick(0);
        assertEquals("已恢复：记录 2 条，客户 1 个", Ui.toast());
        Store s = Store.get(a);
        assertEquals(2, s.byCustomer("东方").size());
        Ui.click(v, R.id.btnRestore);
        Ui.pick(0);
        // Restoring the same backup again adds nothing, so records already present are not
        // duplicated.
        assertEquals("已恢复：记录 0 条，客户 0 个", Ui.toast());
        Ui.click(v, R.id.btnRestore);
        Ui.pick(1);
        assertEquals("已恢复：记录 1 条，客户 0 个", Ui.toast());
        // Restored records count as pending upload: 2 plus 1 gives 3 on both counters.
        assertEquals("本机记录 3 条 · 待上传 3 条", Ui.text(v, R.id.tvStat));
    }

    @Test public void cloudButtonOpensTheLoginScreenEvenWhenSignedIn() {
        U.put(a, "cloud_dir_url", "http://127.0.0.1:1/servers");
        U.put(a, "cloud_mode", "1");
        U.put(a, "cloud_uid", "7");
        U.put(a, "cloud_phone", "13912345678");
        // Relaunching makes the app read the cloud settings just written.
        a = Ui.main();
        View v = Ui.tab(a, 4);
        assertEquals("云端已登录：13912345678", Ui.text(v, R.id.tvCloud));
        Ui.click(v, R.id.btnCloudEnable);
        assertEquals("1", U.get(a, "cloud_mode", ""));
        // The tap keeps cloud mode on, yet it finishes the main screen and starts LoginActivity,
        // whose login button shows.
        assertTrue(a.isFinishing());
        LoginActivity login = (LoginActivity) Ui.follow(shadowOf(a).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.btnLogin).isShown());
    }

    @Test public void autoSwitchWritesTheSettingAppReads() {
        Switch sw = Ui.tab(a, 4).findViewById(R.id.swAuto);
        assertTrue(sw.isChecked());
        sw.setChecked(false);
        // Turning the switch off writes "0" to sync_lan_auto at once, with no save step.
        assertEquals("0", U.get(a, "sync_lan_auto", ""));
        sw.setChecked(true);
        assertEquals("1", U.get(a, "sync_lan_auto", ""));
    }
}
