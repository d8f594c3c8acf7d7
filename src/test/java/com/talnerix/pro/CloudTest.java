/*
 * Runs the cloud and LAN flows end to end against a local Stub server that is built with one phone
 * and password pair. Each test points the app's settings at stub.url. total reads how many records
 * the stub holds, and log holds the request lines it received.
 */
package com.talnerix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.talnerix.pro.db.Store;
import com.talnerix.pro.sync.SyncService;
import com.talnerix.pro.ui.LoginActivity;
import com.talnerix.pro.ui.MainActivity;
import com.talnerix.pro.util.U;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** Jobs 3 and 10: cloud login, cloud push after a scan, LAN upload to the hub; against stubs/server.py. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private static final String PHONE = "13800000000";
    private Stub stub;

    @Before public void setUp() throws Exception {
        Ui.reset();
        // PHONE with password secret is the login the tests expect to succeed.
        stub = new Stub(PHONE + ":secret");
    }

    @After public void tearDown() {
        // hub_ip is set by the LAN test and cleared here so it does not carry into the next test.
        U.put(Ui.ctx(), "hub_ip", "");
        stub.close();
    }

    private int total() {
        // Wraps the checked exception so total can be called inside the condition lambdas below.
        try { return stub.total(); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test public void cloudLoginChecksPhoneAndPassword() throws Exception {
        U.put(Ui.ctx(), "cloud_mode", "1");
        // fetchServersJson reads this setting, so the server list comes from the stub.
        U.put(Ui.ctx(), "cloud_dir_url", stub.url + "/servers");
        Activity a = Ui.launch();
        assertTrue(a instanceof LoginActivity);
        View v = a.getWindow().getDecorView();
        Spinner sp = a.findViewById(R.id.spServer);
        // The list fills from a background fetch, so the test waits for it.
        Ui.await(() -> sp.getAdapter() != null && sp.getAdapter().getCount() == 1);
        assertEquals("本机服务器", sp.getAdapter().getItem(0));

        Ui.type(v, R.id.etPhone, "1380000");
        Ui.type(v, R.id.etPwd, "secret");
        Ui.click(v, R.id.btnLogin);
        // A 7-digit phone is rejected on the device, before any request is sent.
        assertEquals("手机号(11位)和密码都要填（找管理员开通）", Ui.text(v, R.id.tvDevice));
        Ui.type(v, R.id.etPhone, PHONE);
        Ui.type(v, R.id.etPwd, "wrong");
        Ui.click(v, R.id.btnLogin);
        Ui.await(() -> !Ui.text(v, R.id.tvDevice).equals("登录中…"));
        assertEquals("手机号或密码错误", Ui.text(v, R.id.tvDevice));
        // One /login request in the log, from the wrong password, shows that the short phone never
        // reached the stub.
        assertEquals(1, stub.log.stream().filter(l -> l.contains("/login")).count());

        Ui.type(v, R.id.etPwd, "secret");
        Ui.click(v, R.id.btnLogin);
        Ui.await(a::isFinishing);
        // In cloud mode the job number becomes the phone used to log in.
        assertEquals(PHONE, U.get(a, "job_no", ""));
        assertEquals(stub.url, U.get(a, "cloud_url", ""));
        assertTrue(Ui.follow(org.robolectric.Shadows.shadowOf(a).getNextStartedActivity()) instanceof MainActivity);
    }

    @Test public void localOnlyButtonLeavesCloudMode() {
        U.put(Ui.ctx(), "cloud_mode", "1");
        U.put(Ui.ctx(), "cloud_dir_url", stub.url + "/none");
        Activity a = Ui.launch();
        Ui.click(a.getWindow().getDecorView(), R.id.btnLocalMode);
        // Leaving cloud mode stores cloud_mode as "0" and the local job number.
        assertEquals("0", U.get(a, "cloud_mode", ""));
        assertEquals("LOCAL", U.get(a, "job_no", ""));
        assertTrue(Ui.follow(org.robolectric.Shadows.shadowOf(a).getNextStartedActivity()) instanceof MainActivity);
    }

    @Test public void scanIsPushedToTheCloudAndMarkedUploaded() throws Exception {
        U.put(Ui.ctx(), "cloud_mode", "1");
        // A uid other than empty or "0" makes loggedIn true without going through login.
        U.put(Ui.ctx(), "cloud_uid", "1");
        U.put(Ui.ctx(), "cloud_url", stub.url);
        U.put(Ui.ctx(), "job_no", PHONE);
        MainActivity a = Ui.main();
        View v = Ui.page(a);
        Ui.scan(v, "CL0001");
        // CloudSync waits about a second before sending, hence the await.
        Ui.await(() -> total() == 1);
        // Marking happens only after the stub answers, so it is awaited on its own.
        Ui.await(() -> Store.get(a).todayRecords().get(0).uploaded == 1);
        Ui.click(v, R.id.chipOut);                           // the list is drawn again
        ListView list = v.findViewById(R.id.list);
        assertEquals("出库 · 已上传", Ui.text(list.getAdapter().getView(0, null, list), R.id.tvBadge));
    }

    @Test public void lanUploadMarksOnlyWhatTheHubTook() throws Exception {
        MainActivity a = Ui.main();
        Ui.scan(Ui.page(a), "LN0001");
        Ui.scan(Ui.page(a), "LN0002");
        View v = Ui.tab(a, 4);
        int closed;
        // Binding port 0 gets a free port, and closing it at once leaves a port with nothing
        // listening, so the connection fails.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }

        Ui.type(v, R.id.etHubIp, "127.0.0.1:" + closed);
        Ui.click(v, R.id.btnHubPush);
        Ui.await(() -> Ui.text(v, R.id.tvHub).startsWith("上传失败"));
        // A failed upload marks nothing and leaves both records waiting.
        assertFalse(Store.get(a).todayRecords().stream().anyMatch(r -> r.uploaded == 1));
        assertEquals("本机记录 2 条 · 待上传 2 条", Ui.text(v, R.id.tvStat));

        // Given without the scheme, which pushHub adds.
        Ui.type(v, R.id.etHubIp, stub.url.replace("http://", ""));
        Ui.click(v, R.id.btnHubPush);
        Ui.await(() -> Ui.text(v, R.id.tvHub).startsWith("上传成功"));
        assertEquals(2, total());
        assertTrue(Store.get(a).todayRecords().stream().allMatch(r -> r.uploaded == 1));
        // The waiting count drops to 0 because last_upload_ts now covers the newest record sent.
        assertEquals("本机记录 2 条 · 待上传 0 条", Ui.text(v, R.id.tvStat));

        U.put(a, "hub_last", "");
        // pushHub would have written hub_last, so an empty value proves autoPush did not call it.
        SyncService.autoPush(a);                             // nothing waits, so the loop sends nothing
        assertEquals("", U.get(a, "hub_last", ""));
        Ui.scan(Ui.tab(a, 0), "LN0003");
        // The new scan makes one record wait, so this round uploads on the test thread itself.
        SyncService.autoPush(a);
        assertEquals(3, total());
    }
}
