/*
 * Lists one summary row per order number from Store.orderStats, with a count, time, customer,
 * creator and an inbound or outbound badge. The list reloads on every resume. Tapping a row loads
 * that order's records into a dialog that can export them. The top export button writes every
 * record that has an order number.
 */
package com.talnerix.pro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talnerix.pro.R;
import com.talnerix.pro.db.Store;
import com.talnerix.pro.export.Exporter;

import java.util.List;

/** 扫码单：按单据号汇总（一单多台），点进查明细，可导出本单明细。 */
public class OrdersFragment extends Fragment {
    /**
     * The adapter reads this field directly, so replacing it and then calling notifyDataSetChanged
     * is enough to refresh the list.
     */
    private List<Store.OrderStat> stats;
    private OrderAdapter adapter;
    private Store store;

    @Override public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle b){ return inf.inflate(R.layout.fragment_orders, c, false); }

    @Override public void onViewCreated(View root, Bundle b){
        store = Store.get(requireContext());
        stats = store.orderStats();
        adapter = new OrderAdapter();
        ((ListView)root.findViewById(R.id.list)).setAdapter(adapter);
        root.findViewById(R.id.btnExport).setOnClickListener(x->{
            if (stats==null || stats.isEmpty()){ toast("暂无单据"); return; }
            // Only records with a non-null order_no are exported, newest first.
            List<Store.Row> all = store.query("id,sn,type,order_no,customer,warehouse,job_no,operator,note,time FROM records WHERE order_no IS NOT NULL ORDER BY time DESC");
            String p = Exporter.exportRecords(requireContext(), "单据明细", "明细", all);
            toast(p==null? "导出失败" : "已导出：\n"+p);
        });
    }
    /**
     * Reloading on resume picks up records added on other tabs. The store check skips the reload
     * when the view was never created.
     */
    @Override public void onResume(){ super.onResume(); if (store!=null){ stats = store.orderStats(); adapter.notifyDataSetChanged(); } }

    private void toast(String s){ Toast.makeText(requireContext(), s, Toast.LENGTH_SHORT).show(); }

    private void showDetail(String orderNo){
        List<Store.Row> rows = store.orderDetail(orderNo);
        StringBuilder sb = new StringBuilder();
        for (Store.Row r : rows) sb.append(r.sn).append("  ").append(r.timeStr).append("\n");
        // An order with no stored records shows a placeholder instead of an empty message.
        if (sb.length()==0) sb.append("无明细");
        new AlertDialog.Builder(requireContext())
            .setTitle("单据明细 · "+orderNo)
            .setMessage(sb.toString())
            .setPositiveButton("关闭", null)
            .setNeutralButton("导出本单", (d,w)->{
                // Exports the same rows shown in the dialog, without querying again.
                String p = Exporter.exportRecords(requireContext(), "单_"+orderNo, orderNo, rows);
                toast(p==null? "导出失败" : "已导出：\n"+p);
            })
            .show();
    }

    private class OrderAdapter extends BaseAdapter {
        @Override public int getCount(){ return stats==null?0:stats.size(); }
        @Override public Object getItem(int i){ return stats.get(i); }
        @Override public long getItemId(int i){ return i; }
        @Override public View getView(int i, View cv, ViewGroup p){
            // Rows are recycled, so every text, background and listener is set again on each bind.
            View v = cv!=null? cv : getLayoutInflater().inflate(R.layout.item_record, p, false);
            Store.OrderStat o = stats.get(i);
            TextView tvSn=v.findViewById(R.id.tvSn), tvMeta=v.findViewById(R.id.tvMeta), tvBadge=v.findViewById(R.id.tvBadge);
            tvSn.setText(o.orderNo+"  ("+o.count+"台)");
            String m = o.timeStr + " · " + (o.customer!=null && !o.customer.isEmpty()? o.customer : "客户未填") + " · " + o.creator;
            tvMeta.setText(m);
            // Both English and Chinese type codes map to one Chinese label. For example, "IN"
            // shows 入库 with the on chip, and any other value is shown as stored with the off chip.
            String typeCn = "出库".equals(o.type) || "OUT".equals(o.type) ? "出库" : ("入库".equals(o.type) || "IN".equals(o.type) ? "入库" : o.type);
            tvBadge.setText(typeCn);
            tvBadge.setBackgroundResource("入库".equals(typeCn)? R.drawable.bg_chip_on : R.drawable.bg_chip_off);
            v.setOnClickListener(x-> showDetail(o.orderNo));
            return v;
        }
    }
}
