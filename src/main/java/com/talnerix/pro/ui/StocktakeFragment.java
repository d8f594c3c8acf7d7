/*
 * Runs one stocktake task at a time against the Store: it creates a task when none is open, shows
 * the open task's number and counted units, finishes it after confirmation, and exports it. Every
 * action asks the store for the open task number again instead of keeping it in a field, and a
 * null answer means no task is open. The view is refreshed when it is created and on every resume,
 * so counts added while this screen was hidden appear when it returns.
 */
package com.talnerix.pro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talnerix.pro.R;
import com.talnerix.pro.db.Store;
import com.talnerix.pro.export.Exporter;
import com.talnerix.pro.util.U;

import java.util.ArrayList;
import java.util.List;

/** 盘点任务：新建 / 进行中计数 / 完成 / 导出。 */
public class StocktakeFragment extends Fragment {

    /**
     * Assigned in onViewCreated and read by every handler, so nothing here may run before the view
     * exists.
     */
    private Store store;
    private TextView tvTask, tvCount;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup c, @Nullable Bundle s) {
        // The false argument leaves attaching the view to the fragment machinery.
        return inflater.inflate(R.layout.fragment_stocktake, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        store = Store.get(requireContext());
        tvTask = v.findViewById(R.id.tvTask);
        tvCount = v.findViewById(R.id.tvCount);
        v.findViewById(R.id.btnNew).setOnClickListener(x -> newTask());
        v.findViewById(R.id.btnFinish).setOnClickListener(x -> finishTask());
        v.findViewById(R.id.btnExport).setOnClickListener(x -> exportTask());
        // Fills both labels at once so the screen never shows its layout placeholders.
        refresh();
    }

    @Override
    public void onResume() { super.onResume(); refresh(); }

    private void refresh() {
        String t = store.openTaskNo();
        // The dash stands in for a count when there is no task to count.
        if (t == null) { tvTask.setText("无进行中的盘点单"); tvCount.setText("—"); }
        else {
            tvTask.setText(t);
            tvCount.setText(store.stocktakeCount(t) + " 台已盘");
        }
    }

    private void newTask() {
        // Only one open task is allowed, so the dialog is never shown while one exists.
        if (store.openTaskNo() != null) { toast("已有进行中的盘点单，请先完成它"); return; }
        View form = getLayoutInflater().inflate(R.layout.dialog_task, null);
        EditText etName = form.findViewById(R.id.etTName);
        EditText etWh = form.findViewById(R.id.etTWh);
        // The warehouse field is prefilled from the saved "warehouse" preference, falling back to
        // the built-in default.
        etWh.setText(U.get(requireContext(), "warehouse", "总仓库"));
        new AlertDialog.Builder(requireContext()).setTitle("新建盘点单").setView(form)
                .setPositiveButton("创建", (d, w) -> {
                    String nm = etName.getText().toString().trim();
                    String wh = etWh.getText().toString().trim();
                    // Both values are trimmed, so whitespace-only input counts as empty; the
                    // positive button has already closed the dialog, so the user must reopen it to
                    // retry.
                    if (nm.isEmpty() || wh.isEmpty()) { toast("名称/仓库必填"); return; }
                    String task = store.createStocktake(nm, wh);
                    toast("已创建：" + task + "\n到「扫码」页切盘点模式开扫");
                    refresh();
                }).setNegativeButton("取消", null).show();
    }

    private void finishTask() {
        String t = store.openTaskNo();
        if (t == null) { toast("无进行中的盘点单"); return; }
        // The count in the message is read once, when the dialog opens.
        new AlertDialog.Builder(requireContext()).setTitle("完成盘点单 " + t + "？")
                .setMessage("已盘 " + store.stocktakeCount(t) + " 台；完成后不可继续扫入")
                .setPositiveButton("完成", (d, w) -> { store.finishStocktake(t); refresh(); })
                .setNegativeButton("取消", null).show();
    }

    private void exportTask() {
        String t = store.openTaskNo();
        if (t == null) { toast("无进行中的盘点单"); return; }
        List<String> sns = store.stocktakeSns(t);
        if (sns.isEmpty()) { toast("该盘点单还没有数据"); return; }
        List<Store.Row> rows = new ArrayList<>();
        for (String sn : sns) {
            List<Store.Row> tl = store.timeline(sn);          // 取最新一条当作当前状态
            // A serial with no timeline still gets a row, so the export has one row for each
            // counted serial.
            rows.add(tl.isEmpty() ? nullRow(sn) : tl.get(tl.size() - 1));
        }
        // A null path is how the exporter reports failure.
        String path = Exporter.exportRecords(requireContext(), "盘点_" + t, t, rows);
        toast(path == null ? "导出失败" : "已导出：\n" + path);
    }

    private Store.Row nullRow(String sn) {
        // The placeholder row has only a serial, the CHECK type and the current time.
        Store.Row r = new Store.Row(); r.sn = sn; r.type = "CHECK"; r.timeStr = U.now(); return r;
    }

    /**
     * requireContext throws IllegalStateException if the fragment is no longer attached.
     */
    private void toast(String s) { Toast.makeText(requireContext(), s, Toast.LENGTH_SHORT).show(); }
}
