/*
 * Routes each launch either straight to the main screen or to a first-time cloud login form. When
 * cloud_mode is not "1", it fills in the default device, warehouse, job number and operator values
 * and opens MainActivity. If CloudSync already reports a login, it opens MainActivity directly.
 * Otherwise it shows a server spinner, filled first from the cached server JSON and then refreshed
 * on a background thread. Login runs off the UI thread, and an empty error string from
 * CloudSync.login means success. On success job_no is set, and MainActivity relies on job_no being
 * non-empty.
 */
package com.talnerix.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talnerix.pro.R;
import com.talnerix.pro.sync.CloudSync;
import com.talnerix.pro.util.U;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** 登录：本地模式（免登录直接进） / 云模式已登录（直接进） / 首次联网登录(选服务器+手机号+密码) */
public class LoginActivity extends AppCompatActivity {

    private TextView status;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // ① 本地模式：补齐默认信息后直接进主页
        if (!"1".equals(U.get(this, "cloud_mode", "0"))) {
            // The warehouse value is only written when device_sn is missing, and it keeps any
            // warehouse already stored.
            if (U.get(this, "device_sn", "").isEmpty()) {
                U.put(this, "device_sn", U.deviceId(this));
                U.put(this, "warehouse", U.get(this, "warehouse", "总仓库"));
            }
            // MainActivity sends the user back here when job_no is empty, so without these
            // defaults local mode would bounce between the two activities.
            if (U.get(this, "job_no", "").isEmpty()) U.put(this, "job_no", "LOCAL");
            if (U.get(this, "operator", "").isEmpty()) U.put(this, "operator", "本地");
            // The return stops the cloud branch and setContentView from running after finish.
            goMain(); return;
        }

        // 已有云登录态 → 直接进
        if (CloudSync.loggedIn(this)) { goMain(); return; }

        // ② 首次联网登录
        setContentView(R.layout.activity_login);
        status = findViewById(R.id.tvDevice);
        Spinner spServer = findViewById(R.id.spServer);
        EditText etPhone = findViewById(R.id.etPhone);
        EditText etPwd = findViewById(R.id.etPwd);
        Button btnLogin = findViewById(R.id.btnLogin);
        status.setText("设备SN " + U.deviceId(this));
        etPhone.setText(U.get(this, "cloud_phone", ""));

        // 先用缓存的服务器列表，再后台刷新一次
        List<JSONObject> cached = CloudSync.parseServers(U.get(this, "cloud_servers_json", ""));
        // The cached list is shown at once; if the cache is empty the spinner stays empty until
        // the refresh returns servers.
        fillSpinner(spServer, cached);
        refreshServers(spServer);

        // "仅本地使用"：跳过登录，切到本地模式
        findViewById(R.id.btnLocalMode).setOnClickListener(v -> {
            // Once cloud_mode is "0", onCreate takes the local branch on every later launch, so
            // this screen is skipped.
            U.put(this, "cloud_mode", "0");   // 标本地模式：下次直接进不再登录
            U.put(this, "cloud_uid", "0"); U.put(this, "cloud_phone", "");
            U.put(this, "cloud_tprefix", "");
            U.put(this, "job_no", "LOCAL"); U.put(this, "operator", "本地");
            if (U.get(this, "device_sn", "").isEmpty()) {
                U.put(this, "device_sn", U.deviceId(this));
                U.put(this, "warehouse", U.get(this, "warehouse", "总仓库"));
            }
            goMain();
        });

        btnLogin.setOnClickListener(v -> {
            String phone = etPhone.getText().toString().trim();
            String pwd = etPwd.getText().toString();
            // The phone is only rejected when shorter than 11 characters; its content is not
            // checked.
            if (phone.length() < 11 || pwd.isEmpty()) { status.setText("手机号(11位)和密码都要填（找管理员开通）"); return; }
            int idx = spServer.getSelectedItemPosition();
            // The spinner position is looked up in the list parsed from the stored
            // cloud_servers_json, not in the spinner's adapter.
            List<JSONObject> srvs = CloudSync.parseServers(U.get(this, "cloud_servers_json", ""));
            if (srvs.isEmpty() || idx < 0 || idx >= srvs.size()) { status.setText("没有可用服务器，检查网络后重进"); return; }
            // fillSpinner reselects this saved index when the form is shown again.
            U.put(this, "cloud_srv_idx", String.valueOf(idx));
            // The button stays disabled until the worker reports back, so only one login request
            // runs at a time; it is re-enabled on both success and failure.
            btnLogin.setEnabled(false); status.setText("登录中…");
            JSONObject srv = srvs.get(idx); Context ctx = getApplicationContext();
            new Thread(() -> {
                String err = CloudSync.login(ctx, srv, phone, pwd);
                runOnUiThread(() -> {
                    btnLogin.setEnabled(true);
                    if (err.isEmpty()) {
                        U.put(ctx, "job_no", phone); U.put(ctx, "operator", phone);
                        if (U.get(ctx, "warehouse", "").isEmpty()) U.put(ctx, "warehouse", "总仓库");
                        status.setText("登录成功 ✓"); goMain();
                    } else status.setText(err);
                });
            }).start();
        });
    }

    /**
     * The spinner shows each server's "name", or a default label. A saved index is restored only
     * when it is in range: with saved "3" and two servers, the selection stays at position 0. A
     * non-numeric saved value is ignored.
     */
    private void fillSpinner(Spinner sp, List<JSONObject> srvs) {
        ArrayList<String> names = new ArrayList<>();
        for (JSONObject s : srvs) names.add(s.optString("name", "服务器"));
        ArrayAdapter<String> ad = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, names);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(ad);
        try { int saved = Integer.parseInt(U.get(this, "cloud_srv_idx", "0"));
              if (saved >= 0 && saved < names.size()) sp.setSelection(saved); } catch (Exception ig) {}
    }

    /** 后台拉取服务器列表，拿到非空结果后刷新下拉框。 */
    private void refreshServers(Spinner sp) {
        Context ctx = getApplicationContext();
        new Thread(() -> {
            String json = CloudSync.fetchServersJson(ctx);
            List<JSONObject> srvs = CloudSync.parseServers(json);
            // An empty or failed fetch leaves the spinner as it is, so the cached list stays in
            // use.
            if (srvs.isEmpty()) return;
            runOnUiThread(() -> fillSpinner(sp, srvs));
        }).start();
    }

    /**
     * Finishing means Back from the main screen does not return to login.
     */
    private void goMain() { startActivity(new Intent(this, MainActivity.class)); finish(); }
}
