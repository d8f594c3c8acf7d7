/*
 * Builds the sync page. It shows record counts and the last hub result, and lets the user push to
 * the hub now, toggle the LAN loop, switch to cloud mode, and write, restore or wipe data. Network
 * work runs on a plain thread and posts its result back to the activity. refresh re-reads the
 * counts after each action and on every resume. store is fetched once in onViewCreated, and every
 * handler uses it.
 */
package com.talnerix.pro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talnerix.pro.R;
import com.talnerix.pro.db.Store;
import com.talnerix.pro.export.Exporter;
import com.talnerix.pro.sync.CloudSync;
import com.talnerix.pro.sync.SyncService;
import com.talnerix.pro.util.U;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/** 同步：记录统计 / 局域网上传到电脑端 / 云端模式 / 备份 / 恢复 / 清空数据。 */
public class SyncFragment extends Fragment {

    /**
     * Set in onViewCreated; the handlers and refresh rely on it being there.
     */
    private Store store;
    private TextView tvStat, tvHub;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup c, @Nullable Bundle b) {
        return inf.inflate(R.layout.fragment_sync, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        store = Store.get(requireContext());
        tvStat = v.findViewById(R.id.tvStat);
        tvHub = v.findViewById(R.id.tvHub);

        // 局域网：地址存为 hub_ip，SyncService 读同一项
        EditText etHub = v.findViewById(R.id.etHubIp);
        etHub.setText(U.get(requireContext(), "hub_ip", ""));
        v.findViewById(R.id.btnHubPush).setOnClickListener(x -> {
            String hub = etHub.getText().toString().trim();
            // Saved before the empty check, so clearing the field and tapping also clears hub_ip,
            // after which pushHub returns early in the loop too.
            U.put(requireContext(), "hub_ip", hub);
            if (hub.isEmpty()) { toast("先填电脑端地址"); return; }
            tvHub.setText("上传中…");
            // The worker holds the application context and the activity, not requireContext, which
            // throws once the fragment is detached.
            Context app = requireContext().getApplicationContext();
            Activity act = requireActivity();
            new Thread(() -> {
                // Blocks on the network, hence the worker thread.
                String r = SyncService.pushHub(app);
                // 离开本页后到达的结果不再显示（仍存于 hub_last）
                act.runOnUiThread(() -> { if (getView() == v) { tvHub.setText(r); refresh(); } });
            }).start();
        });
        Switch swAuto = v.findViewById(R.id.swAuto);
        // On unless a value other than "1" is stored.
        swAuto.setChecked("1".equals(U.get(requireContext(), "sync_lan_auto", "1")));
        swAuto.setOnCheckedChangeListener((btn, on) -> {
            U.put(requireContext(), "sync_lan_auto", on ? "1" : "0");
            // Turning the switch off only changes the setting; a running loop keeps going and each
            // of its rounds skips.
            if (on) SyncService.start(requireContext());
        });

        // 云端：本地模式时可开启，回登录页
        TextView tvCloud = v.findViewById(R.id.tvCloud);
        // The label is set once, when the view is created.
        tvCloud.setText(CloudSync.loggedIn(requireContext())
                ? "云端已登录：" + U.get(requireContext(), "cloud_phone", "") : "本地模式（未登录云端）");
        v.findViewById(R.id.btnCloudEnable).setOnClickListener(x -> {
            U.put(requireContext(), "cloud_mode", "1");
            U.put(requireContext(), "job_no", "");
            U.put(requireContext(), "cloud_uid", "0");   // 同退出登录：否则登录页见已登录直接回主页
            startActivity(new Intent(requireContext(), LoginActivity.class));
            // The host activity is finished so that going back does not return to this page.
            requireActivity().finish();
        });

        v.findViewById(R.id.btnBackup).setOnClickListener(x -> {
            // A null path means the export failed.
            String p = Exporter.exportBackup(requireContext(), store);
            toast(p == null ? "导出失败" : "已备份：\n" + p);
        });
        v.findViewById(R.id.btnRestore).setOnClickListener(x -> pickBackup());
        v.findViewById(R.id.btnInit).setOnClickListener(x ->
            new AlertDialog.Builder(requireContext())
                .setTitle("清空数据？")
                .setMessage("删除本机全部扫描记录、单据、盘点和客户，不可恢复")
                .setPositiveButton("清空", (d, w) -> {
                    // The array holds the record count first and the customer count second, in the
                    // order the toast reads them.
                    int[] n = store.resetBusinessData();
                    toast("已清空：记录 " + n[0] + " 条，客户 " + n[1] + " 个");
                    refresh();
                })
                .setNegativeButton("取消", null)
                .show());
        // Fills the counters right away; onResume does it again on every return.
        refresh();
    }

    @Override
    public void onResume() { super.onResume(); refresh(); }

    private void refresh() {
        tvStat.setText("本机记录 " + store.countAll() + " 条 · 待上传 " + CloudSync.waiting(requireContext()) + " 条");
        // Only filled when empty, so a result that a tap just set on this view is not replaced by
        // the stored one.
        if (tvHub.getText().length() == 0) tvHub.setText(U.get(requireContext(), "hub_last", ""));
    }

    /** 备份包按文件名（含时间戳）新的在前 */
    private void pickBackup() {
        // listFiles gives null when the folder cannot be read, which is handled below.
        File[] fs = Exporter.dir(requireContext()).listFiles((d, n) -> n.startsWith("备份包_") && n.endsWith(".json"));
        if (fs == null || fs.length == 0) { toast("没有找到备份包"); return; }
        // Reverse natural order compares the file paths, so names that carry a sortable timestamp
        // put the newest first.
        Arrays.sort(fs, Collections.reverseOrder());
        String[] names = new String[fs.length];
        for (int i = 0; i < fs.length; i++) names[i] = fs[i].getName();
        new AlertDialog.Builder(requireContext())
                .setTitle("选择要恢复的备份包")
                .setItems(names, (d, w) -> restore(fs[w]))
                .setNegativeButton("取消", null)
                .show();
    }

    /** 合并导入：记录按 sn+type+时间去重，客户按名称合并；提示新增条数。 */
    private void restore(File f) {
        // Counts taken before the merge; the differences afterwards are what the import added, so
        // 10 records before and 13 after reports 3.
        int r0 = store.countAll(), c0 = store.countCustomers();
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            JSONArray recs = root.optJSONArray("records");
            // A file without a records or customers array just skips that part.
            for (int i = 0; recs != null && i < recs.length(); i++) {
                JSONObject o = recs.getJSONObject(i);
                // Missing fields arrive as empty strings, and a missing ts as 0.
                store.mergeRecord(o.optString("sn"), o.optString("type"), o.optString("order_no"),
                        o.optString("customer"), o.optString("region"), o.optString("warehouse"),
                        o.optString("job_no"), o.optString("operator"), o.optString("device_id"),
                        o.optString("note"), o.optLong("ts"), o.optString("supplier"));
            }
            JSONArray cs = root.optJSONArray("customers");
            for (int i = 0; cs != null && i < cs.length(); i++) {
                JSONObject o = cs.getJSONObject(i);
                store.mergeCustomer(o.optString("name"), o.optString("code"), o.optString("contact"),
                        o.optString("phone"), o.optString("note"), o.optLong("ts"));
            }
        } catch (Exception e) {
            // Records merged before the failing entry stay in the store, and no counts are
            // reported.
            toast("恢复失败：" + e.getMessage());
            return;
        }
        toast("已恢复：记录 " + (store.countAll() - r0) + " 条，客户 " + (store.countCustomers() - c0) + " 个");
        refresh();
    }

    private void toast(String s) { Toast.makeText(requireContext(), s, Toast.LENGTH_SHORT).show(); }
}
