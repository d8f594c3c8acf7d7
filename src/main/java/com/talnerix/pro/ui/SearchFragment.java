/*
 * Searches stored records by keyword and lists matching customers above the record rows. An empty
 * keyword shows today's records instead. allRows holds the latest query result, and the type chips
 * filter it into rows, which the adapter shows after the customer entries. lastKw makes repeated
 * calls with the same keyword do nothing. A scanned code is typed into the search box. Tapping a
 * customer loads all of that customer's records, and tapping a record opens its timeline with
 * export.
 */
package com.talnerix.pro.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talnerix.pro.R;
import com.talnerix.pro.db.Store;
import com.talnerix.pro.export.Exporter;
import com.talnerix.pro.scan.ScanKit;

import java.util.ArrayList;
import java.util.List;

/** 查询：关键词查询 + 客户匹配 + 扫码查询 + 流转轨迹 + 类型筛选 + 导出。 */
public class SearchFragment extends Fragment {
    /**
     * allRows is the unfiltered result and rows is the filtered copy the adapter shows; both are
     * replaced, never edited in place.
     */
    private List<Store.Row> allRows = new ArrayList<>(), rows = new ArrayList<>();
    private ResAdapter adapter; private EditText et; private Store store;
    private List<String> customers = new ArrayList<>();
    /**
     * Set to null each time the view is made, so that view's first doSearch("") is never skipped
     * as a repeat.
     */
    private String lastKw = null;     // 同词不复查
    private String selType = "";      // "" 全部 / "IN" / "OUT" / "CHECK"
    private TextView[] typeChips = new TextView[4];

    @Override public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle b){ return inf.inflate(R.layout.fragment_search, c, false); }

    @Override public void onViewCreated(View root, Bundle b){
        store = Store.get(requireContext());
        adapter = new ResAdapter();
        ((ListView)root.findViewById(R.id.list)).setAdapter(adapter);

        et = root.findViewById(R.id.etSearch);
        et.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s,int a,int c,int d){}
            public void onTextChanged(CharSequence s,int a,int c,int d){}
            // Every edit triggers a search, and the lastKw check absorbs edits that trim to the
            // same keyword.
            public void afterTextChanged(Editable s){ doSearch(s.toString().trim()); }
        });
        // 类型筛选 chip
        typeChips[0]=root.findViewById(R.id.chipAll); typeChips[1]=root.findViewById(R.id.chipTIn);
        typeChips[2]=root.findViewById(R.id.chipTOut); typeChips[3]=root.findViewById(R.id.chipTChk);
        // Entries line up with typeChips, and the non-empty values are compared with Row.type.
        String[] types={"", "IN", "OUT", "CHECK"};
        for (int i=0;i<4;i++){
            final int idx=i;
            typeChips[i].setOnClickListener(x->{ selType=types[idx]; paintChips(); applyType(); });
        }
        paintChips();
        root.findViewById(R.id.btnExport).setOnClickListener(x->{
            if (rows.isEmpty()){ toast("无结果可导出"); return; }
            String p = Exporter.exportRecords(requireContext(), "查询结果", "结果", rows);
            toast(p==null? "导出失败" : "已导出：\n"+p);
        });
        // 扫码：扫到后填入搜索框并查询
        new ScanKit(requireActivity(), code->{
            if (!isAdded()) return;
            // setText already fires afterTextChanged with the trimmed code, so this direct call is
            // skipped as a repeat unless the code has surrounding whitespace.
            et.setText(code); doSearch(code);
        }).attach(root.findViewById(R.id.wedge));

        lastKw = null;   // 回到本页也按现状重查
        doSearch("");
    }

    private void paintChips(){
        String[] labels={"全部","IN","OUT","CHECK"};
        for (int i=0;i<4;i++){
            // labels[0] never equals a type value, so the first chip is lit only through the empty
            // selType check.
            boolean on = labels[i].equals(selType) || (i==0 && selType.isEmpty());
            typeChips[i].setBackgroundResource(on? R.drawable.bg_chip_on : R.drawable.bg_chip_off);
            typeChips[i].setTextColor(requireContext().getColor(on? R.color.text : R.color.sub));
        }
    }
    private void applyType(){
        rows = new ArrayList<>();
        if (selType.isEmpty()) rows.addAll(allRows);
        else for (Store.Row r : allRows) if (selType.equals(r.type)) rows.add(r);
        adapter.notifyDataSetChanged();
    }

    private void doSearch(String kw){
        // A repeated keyword does not re-query, so new records show only after the keyword changes
        // or the view is recreated.
        if (kw.equals(lastKw)) return;   // 同词不复查
        lastKw = kw;
        // Customers are cleared first, so an empty keyword lists no customer entries.
        allRows = new ArrayList<>(); customers = new ArrayList<>();
        if (kw.length()>=1){
            allRows = store.search(kw);
            customers = store.searchCustomers(kw);
        } else {
            allRows = store.todayRecords();
        }
        applyType();
    }
    private void toast(String s){ Toast.makeText(requireContext(), s, Toast.LENGTH_SHORT).show(); }

    private void showTimeline(String sn){
        List<Store.Row> tl = store.timeline(sn);
        StringBuilder sb = new StringBuilder();
        for (Store.Row r : tl) sb.append("[").append(r.typeCn()).append("] ").append(r.timeStr)
            .append("  ").append(r.operator).append("(").append(r.jobNo).append(")")
            .append(r.customer!=null && !r.customer.isEmpty()? " → "+r.customer : "").append("\n");
        // An empty timeline shows a placeholder message.
        if (sb.length()==0) sb.append("本地无记录（P2 起自动查云端历史）");
        new AlertDialog.Builder(requireContext())
            .setTitle("流转轨迹 · "+sn)
            .setMessage(sb.toString())
            .setPositiveButton("关闭", null)
            .setNeutralButton("导出轨迹", (d,w)->{
                String p = Exporter.exportRecords(requireContext(), "轨迹_"+sn, sn, tl);
                toast(p==null? "导出失败" : "已导出：\n"+p);
            })
            .show();
    }

    private class ResAdapter extends BaseAdapter {
        /**
         * Positions 0 to customers.size()-1 are customers, and the record rows follow. With 2
         * customers and 5 rows the count is 7, and position 3 shows rows[1].
         */
        @Override public int getCount(){ return rows.size()+customers.size(); }
        @Override public Object getItem(int i){ return i; }
        @Override public long getItemId(int i){ return i; }
        @Override public View getView(int i, View cv, ViewGroup p){
            View v = cv!=null? cv : getLayoutInflater().inflate(R.layout.item_record, p, false);
            TextView tvSn=v.findViewById(R.id.tvSn), tvMeta=v.findViewById(R.id.tvMeta), tvBadge=v.findViewById(R.id.tvBadge);
            if (i < customers.size()){
                String c = customers.get(i);
                // Only the text before the first " · " is shown and used as the customer name.
                tvSn.setText(c.split(" · ")[0]);
                tvMeta.setText("客户 · 点击看该客户全部出库记录");
                tvBadge.setText("客户"); tvBadge.setBackgroundResource(R.drawable.bg_chip_on);
                v.setOnClickListener(x->{
                    String name = c.split(" · ")[0];
                    // The list is replaced with this customer's records and not a keyword search,
                    // and the customer entries are dropped.
                    allRows = store.byCustomer(name);
                    customers = new ArrayList<>();
                    // lastKw is set before setText, so the watcher's doSearch(name) is skipped as
                    // a repeat and does not overwrite the customer results.
                    lastKw = name;
                    et.setText(name);
                    applyType();
                    toast("客户 "+name+"："+rows.size()+" 条记录");
                });
            } else {
                // Subtracts the customer count to get the index into the filtered rows.
                Store.Row r = rows.get(i-customers.size());
                tvSn.setText(r.sn);
                String m = r.timeStr + " · " + r.typeCn() + " · " + nz(r.operator) + " · " + nz(r.jobNo);
                if (r.customer!=null && !r.customer.isEmpty()) m += " · " + r.customer;
                tvMeta.setText(m);
                tvBadge.setText(r.typeCn());
                // Only type "IN" gets the on background; every other type uses the off one.
                tvBadge.setBackgroundResource("IN".equals(r.type)? R.drawable.bg_chip_on : R.drawable.bg_chip_off);
                v.setOnClickListener(x-> showTimeline(r.sn));
            }
            return v;
        }
        private String nz(String s){ return s==null?"":s; }
    }
}
