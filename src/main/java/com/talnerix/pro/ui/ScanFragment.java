/*
 * Runs the scanning screen of a handheld stock app. Codes from a hardware scanner (broadcast or
 * hidden keyboard-wedge field), the camera or a manual field all enter onScan. There they are
 * split into one or more serial numbers, checked against the other channel's recent echoes, and
 * registered one by one in onScanOne as inbound, outbound or stocktake records in Store. The
 * shared mode index 0/1/2 picks the record type, the order number in currentOrders, the visible
 * customer or supplier rows and which of today's records the list shows. After each registration,
 * refreshStats reloads the counters and list, and CloudSync is asked to push. Long-pressing a
 * record leads to password-gated single deletion or to a selection mode for batch deletion.
 */
package com.talnerix.pro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.talnerix.pro.R;
import com.talnerix.pro.db.Store;
import com.talnerix.pro.scan.ScanKit;
import com.talnerix.pro.sync.CloudSync;
import com.talnerix.pro.util.U;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** 扫码页：统一扫码入口 + 模式切换(入库/出库/盘点) + 客户/单号 + 当日统计 */
public class ScanFragment extends Fragment implements ScanKit.Listener {

    /**
     * Indexed by mode (0 inbound, 1 outbound, 2 stocktake); ORDER_KEYS and the order-number
     * prefixes in newOrder use the same index order, so all three arrays must stay aligned.
     */
    private static final String[] MODES = {"入库", "出库", "盘点"};
    private static final String[] ORDER_KEYS =
            {"cur_order_in", "cur_order_out", "cur_order_chk"};

    private Store store;
    private ScanKit kit;
    private int mode = 1;          // 默认出库模式
    /**
     * Current order number for each mode, at the same index as MODES; null means no order yet, and
     * ensureOrder then opens one.
     */
    private final String[] currentOrders = new String[3];

    private TextView tvIn, tvOut, tvChk;
    private RecordAdapter adapter;
    private ListView list;
    private TextView[] modeChips = new TextView[3];
    private View rowOut, rowIn, rowOrder;
    private TextView tvOrder;
    private Switch swDup;
    private TextView tvDupState;
    private EditText etNote, etManual;
    private LinearLayout manualRow;
    private AutoCompleteTextView etCust, etSupplier;
    private EditText etSupNote;

    // 本地删除防护：删除口令 + 批量模式
    private static final String DEL_PASS = "211985"; // 本地删除口令
    /**
     * True while batch-selection mode is on; taps then toggle selection, and long presses are
     * swallowed.
     */
    private boolean selMode = false;
    /**
     * Record ids picked in batch mode; it is cleared on entering and leaving the mode and when the
     * view is destroyed.
     */
    private final HashSet<Long> selIds = new HashSet<>();
    private View selBar;
    private TextView tvSelCount;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup vg, @Nullable Bundle b) {
        return inf.inflate(R.layout.fragment_scan, vg, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        // Store must be set before anything below, because setMode and refreshStats at the end of
        // this method query it.
        store = Store.get(requireContext());
        adapter = new RecordAdapter(new ArrayList<>());

        tvIn = v.findViewById(R.id.tvIn);
        tvOut = v.findViewById(R.id.tvOut);
        tvChk = v.findViewById(R.id.tvChk);
        list = v.findViewById(R.id.list);
        list.setAdapter(adapter);
        // 长按弹"删除样式"选择：单个删除=点选单条+输密码；批量删除=进入勾选模式
        list.setOnItemLongClickListener((p, view, pos, id) -> {
            // Returning true consumes the long press, so it does nothing during selection instead
            // of falling through to a normal click.
            if (selMode) return true;
            // Guards against a position outside the current data, for example right after setData
            // swapped in a shorter list.
            if (pos < 0 || pos >= adapter.getCount()) return false;
            askDeleteChoice((Store.Row) adapter.getItem(pos));
            return true;
        });
        // 勾选模式下点记录=切换选中
        list.setOnItemClickListener((p, view, pos, id) -> {
            if (!selMode || pos < 0 || pos >= adapter.getCount()) return;
            Store.Row r = (Store.Row) adapter.getItem(pos);
            // HashSet.remove returns false when the id was absent, so one call toggles: remove if
            // selected, otherwise add.
            if (!selIds.remove(r.id)) selIds.add(r.id);
            paintSelBar();
            adapter.notifyDataSetChanged();
        });

        // 选择操作条（勾选模式显示）
        selBar = v.findViewById(R.id.selBar);
        tvSelCount = v.findViewById(R.id.tvSelCount);
        v.findViewById(R.id.btnSelAll).setOnClickListener(x -> {
            selIds.clear();
            // Select-all takes only the rows the adapter currently shows, which are today's
            // records for the current mode.
            for (int i = 0; i < adapter.getCount(); i++) selIds.add(((Store.Row) adapter.getItem(i)).id);
            paintSelBar(); adapter.notifyDataSetChanged();
        });
        v.findViewById(R.id.btnBatchDel).setOnClickListener(x -> batchDelete());
        v.findViewById(R.id.btnSelCancel).setOnClickListener(x -> exitSelMode());

        modeChips[0] = v.findViewById(R.id.chipIn);
        modeChips[1] = v.findViewById(R.id.chipOut);
        modeChips[2] = v.findViewById(R.id.chipCheck);
        for (int i = 0; i < 3; i++) {
            int m = i;
            modeChips[i].setOnClickListener(x -> setMode(m));
        }

        v.findViewById(R.id.btnMore).setOnClickListener(x -> showMoreMenu());
        // 允许重复扫码开关：切换即生效并播报
        swDup = v.findViewById(R.id.swDup);
        tvDupState = v.findViewById(R.id.tvDupState);
        // The saved flag is applied before the listener is attached, so restoring it here does not
        // trigger the spoken announcement.
        swDup.setChecked("1".equals(U.get(requireContext(), "allow_dup", "0")));
        paintDupState();
        swDup.setOnCheckedChangeListener((btn, on) -> {
            U.put(requireContext(), "allow_dup", on ? "1" : "0");
            paintDupState();
            U.speak(requireContext(), on ? "已允许重复扫码" : "已禁止重复扫码");
        });

        rowOut = v.findViewById(R.id.rowOut);
        rowIn = v.findViewById(R.id.rowIn);
        rowOrder = v.findViewById(R.id.rowOrder);
        tvOrder = v.findViewById(R.id.tvOrder);
        etCust = v.findViewById(R.id.etCust);
        etSupplier = v.findViewById(R.id.etSupplier);
        etNote = v.findViewById(R.id.etNote);
        etSupNote = v.findViewById(R.id.etSupNote);

        v.findViewById(R.id.btnNewOrder).setOnClickListener(x -> {
            String no = newOrder(mode);
            toast("已开新单：" + no);
            updateOrderRow();
        });

        // 客户/供应商输入框：打字即模糊匹配 + 下拉选
        setupQuickFind(etCust, true);
        setupQuickFind(etSupplier, false);
        // 手动输条码：默认隐藏（更多→手动输入条码 可启用），启用后常驻显示
        if ("1".equals(U.get(requireContext(), "manual_on", "0"))) {
            ensureManualRow();
            manualRow.setVisibility(View.VISIBLE);
        }

        // 隐藏楔入输入框：承接扫码枪的键盘输入
        EditText wedge = v.findViewById(R.id.wedge);
        wedge.setImeOptions(EditorInfo.IME_ACTION_DONE);
        wedge.setTextColor(Color.TRANSPARENT); // 隐藏输入文字
        for (int i = 0; i < 3; i++) {
            // Order numbers are read back from preferences per mode; an empty stored string is
            // treated the same as none.
            currentOrders[i] = U.get(requireContext(), ORDER_KEYS[i], null);
            if (currentOrders[i] == null || currentOrders[i].isEmpty()) currentOrders[i] = null;
        }
        // ScanKit receives both the wedge field and the broadcast receiver; either path calls back
        // into onScan through the Listener interface.
        kit = new ScanKit(requireActivity(), this);
        kit.attach(wedge);
        kit.registerBroadcast();
        wedge.requestFocus();

        // Calling setMode here paints the chips and rows and opens an order if none exists, so it
        // must come after all views and currentOrders are set.
        setMode(1); // 初始即出库模式
        refreshStats();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The broadcast receiver registered in onViewCreated is released here, so a rebuilt view
        // registers a fresh one without doubling callbacks.
        if (kit != null) kit.unregisterBroadcast();
        manualRow = null; etManual = null; // 视图销毁后清引用，防止重建时用脏指针
        selMode = false; selIds.clear(); // 退出页面清选择状态
    }

    private void setMode(int m) {
        mode = m;
        for (int i = 0; i < 3; i++) {
            // Only the chip at index m gets the highlighted background and text color; the other
            // two are reset.
            modeChips[i].setBackgroundResource(i == m ? R.drawable.bg_chip_on : R.drawable.bg_chip_off);
            modeChips[i].setTextColor(requireContext().getColor(i == m ? R.color.text : R.color.sub));
        }
        rowOrder.setVisibility(View.VISIBLE); // 出/入库/盘点都需要单号
        rowOut.setVisibility(m == 1 ? View.VISIBLE : View.GONE);
        rowIn.setVisibility(m == 0 ? View.VISIBLE : View.GONE);
        // Switching mode makes sure the new mode has an order number before the row label is
        // updated with it.
        ensureOrder(m);
        updateOrderRow();
        refreshStats();
    }

    // 更多菜单：摄像头扫码 / 手动输入条码 / 扫码头品牌
    private void showMoreMenu() {
        // When kit is missing, the label falls back to the same default brand that pickBrand
        // assumes.
        String brandLabel = ScanKit.labelOf(kit == null ? "SUNMI" : kit.getBrand());
        PopupMenu pm = new PopupMenu(requireContext(), requireView().findViewById(R.id.btnMore));
        // The row counts as shown only if it exists, is still attached to a parent and is visible;
        // this decides whether the second item hides or shows it.
        boolean manualOn = manualRow != null && manualRow.getParent() != null && manualRow.getVisibility() == View.VISIBLE;
        pm.getMenu().add(0, 1, 0, "摄像头扫码");
        pm.getMenu().add(0, 2, 1, manualOn ? "收起手动输入" : "手动输入条码");
        pm.getMenu().add(0, 3, 2, "扫码头：" + brandLabel);
        pm.setOnMenuItemClickListener(it -> {
            if (it.getItemId() == 1) cameraScan();
            else if (it.getItemId() == 2) toggleManualInput();
            else if (it.getItemId() == 3) pickBrand();
            return true;
        });
        pm.show();
    }

    /** 延迟创建"手动输入条码"行(仅点开才插入布局，不常驻占位)，插在单号行正上方 */
    private void ensureManualRow() {
        // The row is reused only while it is still attached; after onDestroyView nulls it, or if
        // it was detached, a fresh row is built for the current view tree.
        if (manualRow != null && manualRow.getParent() != null) return;
        manualRow = null; etManual = null;
        Context ctx = requireContext();
        manualRow = new LinearLayout(ctx);
        manualRow.setOrientation(LinearLayout.HORIZONTAL);
        manualRow.setGravity(Gravity.CENTER_VERTICAL);
        manualRow.setBackgroundResource(R.drawable.bg_card);
        manualRow.setPadding(dp(14), dp(10), dp(14), dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        manualRow.setLayoutParams(lp);

        TextView lab = new TextView(ctx);
        lab.setText("条码"); lab.setTextColor(ctx.getColor(R.color.sub)); lab.setTextSize(13);
        lab.setPadding(0, 0, dp(10), 0);
        manualRow.addView(lab);

        etManual = new EditText(ctx);
        etManual.setHint("扫不上就手动输入，按确认键提交");
        etManual.setTextColor(ctx.getColor(R.color.text));
        etManual.setHintTextColor(ctx.getColor(R.color.sub));
        etManual.setTextSize(13);
        etManual.setBackground(ctx.getDrawable(R.drawable.bg_field));
        etManual.setPadding(dp(12), dp(8), dp(12), dp(8));
        etManual.setSingleLine(true);
        etManual.setImeOptions(EditorInfo.IME_ACTION_DONE);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        etManual.setLayoutParams(ep);
        // The keyboard's action key and the button both submit, and returning true keeps the
        // action from moving focus elsewhere.
        etManual.setOnEditorActionListener((v, actionId, ev) -> { submitManual(); return true; });
        manualRow.addView(etManual);

        Button btnGo = new Button(ctx, null, 0);
        btnGo.setText("确定");
        btnGo.setTextColor(Color.WHITE); btnGo.setTextSize(14);
        btnGo.setBackground(ctx.getDrawable(R.drawable.bg_btn_primary));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.leftMargin = dp(10); btnGo.setMinWidth(dp(64)); btnGo.setPadding(dp(14), dp(6), dp(14), dp(6));
        btnGo.setLayoutParams(bp);
        btnGo.setOnClickListener(x -> submitManual());
        manualRow.addView(btnGo);

        ViewGroup parent = (ViewGroup) rowOrder.getParent();
        // Inserting at rowOrder's index places the row directly above it and pushes rowOrder down;
        // indexOfChild gives -1 when absent, and Math.max turns that into the top.
        parent.addView(manualRow, Math.max(0, parent.indexOfChild(rowOrder)));
        // The row is built hidden; callers decide whether to show it.
        manualRow.setVisibility(View.GONE);
    }

    /** 切手动输入：点一次显示、再点隐藏；记住开关 */
    private void toggleManualInput() {
        ensureManualRow();
        // The new state is the opposite of the current visibility, and it is persisted so
        // onViewCreated can restore it.
        boolean show = manualRow.getVisibility() != View.VISIBLE;
        manualRow.setVisibility(show ? View.VISIBLE : View.GONE);
        U.put(requireContext(), "manual_on", show ? "1" : "0");
        // Focus goes to the manual field when shown; when hidden it returns to the wedge so
        // scanner input keeps arriving.
        if (show) { manualRow.requestFocus(); etManual.requestFocus(); toast("已启用手动输入：条码框在客户上方，按确认键提交"); }
        else wedgeFocusBack();
    }

    /** 提交手动输入的条码 → 走同一条 onScan 主链路，提交后清空输入框并保持焦点 */
    private void submitManual() {
        if (etManual == null) return;
        String code = etManual.getText().toString().trim();
        if (code.isEmpty()) { toast("先输入条码再点确定"); return; }
        // Manual codes go through onScan like scanner input, so multi-code splitting, echo
        // filtering and duplicate checks all apply.
        onScan(code);
        etManual.setText("");
        etManual.requestFocus();
    }

    /** 手动输入关闭后把焦点还给隐藏楔入框，保证扫码枪继续生效 */
    private void wedgeFocusBack() {
        // getView is null once the view is gone, in which case nothing is focused.
        View w = (getView() == null) ? null : getView().findViewById(R.id.wedge);
        if (w != null) w.requestFocus();
    }

    // ---- 本地删除(需口令) ----

    /** 长按时挑删除样式：单个删除（需输入密码） / 批量删除（进入勾选模式） */
    private void askDeleteChoice(Store.Row r) {
        // isAdded is checked because dialogs need a live context.
        if (r == null || !isAdded()) return;
        String[] opts = {"单个删除：" + r.sn, "批量删除（进入勾选模式）"};
        new AlertDialog.Builder(requireContext())
            .setTitle("选择删除方式")
            .setItems(opts, (d, w) -> {
                // Index 0 is the single-delete entry and any other index enters selection mode,
                // matching the order of opts.
                if (w == 0) askDelete(r);
                else enterSelMode();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /** 点删除：弹口令框，密码对才删 */
    private void askDelete(Store.Row r) {
        if (r == null || !isAdded()) return;
        EditText et = new EditText(requireContext());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setHint("输入删除密码");
        new AlertDialog.Builder(requireContext())
                .setTitle("删除记录")
                .setMessage(r.sn + "（" + r.typeCn() + " · " + r.timeStr + "）\n本机删除后不再上传；已传到电脑的记录电脑端仍在。")
                .setView(et)
                .setPositiveButton("删除", (d, w) -> {
                    // The entered text is trimmed before it is compared with DEL_PASS; only an
                    // exact match deletes, and any other input just beeps and reports the failure.
                    if (DEL_PASS.equals(et.getText().toString().trim())) {
                        store.deleteRecord(r);
                        U.speak(requireContext(), "已删除");
                        toast("已删除：" + r.sn);
                        refreshStats();
                    } else {
                        U.beepDup(requireActivity());
                        U.speak(requireContext(), "密码错误");
                        toast("密码错误，未删除");
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ---- 批量删除(勾选模式)：每条不弹密码，最后统一输一次密码批量删 ----
    private void enterSelMode() {
        // Selection mode is not entered when the current mode's list is empty.
        if (adapter.getCount() == 0) { toast("暂无记录可删"); return; }
        selMode = true; selIds.clear();
        selBar.setVisibility(View.VISIBLE);
        paintSelBar(); adapter.notifyDataSetChanged();
        toast("批量删除：点选要删的记录，选完点「删除」");
    }
    private void exitSelMode() {
        selMode = false; selIds.clear();
        if (selBar != null) selBar.setVisibility(View.GONE);
        // Refreshing the adapter hides the check boxes, since getView shows them only while
        // selMode is true.
        adapter.notifyDataSetChanged();
    }
    private void paintSelBar() {
        if (tvSelCount != null) tvSelCount.setText("已选 " + selIds.size() + " 条");
    }
    private void batchDelete() {
        if (!isAdded()) return;
        // An empty selection stops before the password dialog appears.
        if (selIds.isEmpty()) { toast("先点选要删除的记录"); return; }
        EditText et = new EditText(requireContext());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setHint("输入删除密码");
        new AlertDialog.Builder(requireContext())
                .setTitle("批量删除 " + selIds.size() + " 条记录")
                .setMessage("本机删除后不再上传；已传到电脑的记录电脑端仍在。")
                .setView(et)
                .setPositiveButton("删除", (d, w) -> {
                    // A wrong password returns before any deletion, leaving the selection intact
                    // so the user can retry.
                    if (!DEL_PASS.equals(et.getText().toString().trim())) {
                        U.beepDup(requireActivity()); U.speak(requireContext(), "密码错误"); toast("密码错误，未删除");
                        return;
                    }
                    int n = 0;
                    // Deletion walks the rows currently shown and deletes those whose id is
                    // selected, so n counts only selected records still in the list; for example,
                    // 3 selected ids with 2 still listed gives n = 2.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        Store.Row r = (Store.Row) adapter.getItem(i);
                        if (r != null && selIds.contains(r.id)) { store.deleteRecord(r); n++; }
                    }
                    U.speak(requireContext(), "已删除" + n + "条");
                    toast("已删除 " + n + " 条");
                    exitSelMode(); refreshStats();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Converts dp to pixels with the screen density; for example, 14 dp at density 2.0 becomes 28
     * px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private void updateOrderRow() {
        if (!isAdded()) return;
        // Shows the current mode's order number, or a dash when it has none.
        tvOrder.setText("单号：" + (currentOrders[mode] == null ? "—" : currentOrders[mode]));
        // 出库模式：按代码预载客户名；代码不存在会在扫到第一个码时自动建档(名字=代码)
        if (mode == 1 && currentCustomer() != null && etCust.getText().toString().trim().isEmpty()) {
            etCust.setText(currentCustomer());
        }
    }

    private String currentCustomer() {
        if (etCust == null) return null;
        String s = etCust.getText().toString().trim();
        if (s.isEmpty()) return null;
        // A mnemonic code typed into the field is resolved to the stored customer name; text that
        // matches no code is used as entered.
        String byCode = store.customerNameByCode(s); // 输入助记码→回填正式名字
        return byCode != null ? byCode : s;
    }

    private String currentSupplier() {
        if (etSupplier == null) return null;
        String s = etSupplier.getText().toString().trim();
        if (s.isEmpty()) return null;
        // Same code-to-name resolution as currentCustomer, against suppliers.
        String byCode = store.supplierNameByCode(s);
        return byCode != null ? byCode : s;
    }

    /** 出库配货备注（当前单号生效，新建出库单自动清空） */
    private String currentNote() {
        if (etNote == null) return null;
        String s = etNote.getText().toString().trim();
        // A blank note is reported as null rather than an empty string.
        return s.isEmpty() ? null : s;
    }

    /** 供应商通用备注（入库用，新建入库单自动清空） */
    private String currentSupNote() {
        if (etSupNote == null) return null;
        String s = etSupNote.getText().toString().trim();
        return s.isEmpty() ? null : s;
    }

    /** 客户/供应商输入框：打字即模糊匹配（名字/助记码），点候选即选；
     *  未建档由 onScanOne 提交时自动建档 */
    private void setupQuickFind(AutoCompleteTextView et, boolean isCustomer) {
        ArrayAdapter<String> ad = new ArrayAdapter<String>(requireContext(),
                android.R.layout.simple_list_item_1, new ArrayList<>()) {
            // 候选只由下面的监听器按名字/助记码查出，不再按前缀二次过滤；结果数即当前候选数
            @Override public Filter getFilter() {
                return new Filter() {
                    // No filtering happens here; candidates come only from the Store lookup in the
                    // text watcher below.
                    @Override protected FilterResults performFiltering(CharSequence c) { return new FilterResults(); }
                    @Override protected void publishResults(CharSequence c, FilterResults r) { r.count = getCount(); }
                };
            }
        };
        et.setAdapter(ad);
        et.setThreshold(1); // 1个字符就出候选
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                String kw = s.toString().trim();
                // An empty keyword clears the candidates without querying the store.
                if (kw.isEmpty()) { ad.clear(); return; }
                ad.clear();
                // Candidates are replaced on every edit, and the dropdown opens only when the
                // lookup found something.
                ad.addAll(isCustomer ? store.quickFindCustomers(kw) : store.quickFindSuppliers(kw));
                if (!ad.isEmpty()) et.showDropDown();
            }
        });
        et.setOnItemClickListener((p, view, pos, id) -> {
            // Setting the text fires afterTextChanged again, which refreshes the candidates for
            // the chosen entry. The cursor is then moved to the end.
            // The field already holds the tapped name here; ad was refilled for it, so pos may no
            // longer point at it.
            String name = et.getText().toString();
            et.setText(name);
            et.setSelection(name.length());
        });
    }

    private String ensureOrder(int m) {
        // 盘点跟随进行中的盘点单（含盘点页新建的），已完成的不再扫入；没有时才自开一单
        if (m == 2) currentOrders[2] = store.openTaskNo();
        // Creates an order only when the mode has none, so repeated mode switches keep the same
        // order.
        if (currentOrders[m] == null) newOrder(m);
        return currentOrders[m];
    }

    private String newOrder(int m) {
        String[] prefix = {"RK", "CK", "PD"};
        // The order number is the mode prefix, the value of U.day(), a dash and the millisecond
        // clock from its tenth digit on; for a 13-digit clock value that keeps its last four
        // digits.
        String no = prefix[m] + U.day() + "-" + String.valueOf(System.currentTimeMillis()).substring(9);
        currentOrders[m] = no;
        // The number is saved under the mode's key so it survives rebuilding the view.
        U.put(requireContext(), ORDER_KEYS[m], no);
        // A new stocktake order is also created in Store with the configured warehouse, so
        // stocktake details have a header to attach to.
        if (m == 2) store.createStocktakeWithNo(no, "PDA新建盘点", U.get(requireContext(), "warehouse", ""));
        // Starting a new outbound order clears the customer and the picking note, so they do not
        // carry over to the next order.
        if (m == 1 && etCust != null) { etCust.setText(""); etNote.setText(""); } // 新出库单：客户+配货备注清空
        if (m == 0 && etSupNote != null) etSupNote.setText(""); // 新入库单：供应商通用备注清空
        return no;
    }

    // ---- ScanKit.Listener：无论 EditText 回车还是相机/广播回调，都走这里 ----
    // 多码二维码（一码含多个 SN）→ 解析成多个条码逐个登记

    @Override
    public void onScan(String raw) {
        if (!isAdded()) return;
        // 同一次扫描可能同时经广播和楔入框两条通道到达：另一通道近期已收到的同码视为回声丢弃
        boolean fromBc = kit != null && kit.lastFromBroadcast;
        List<String> codes = splitCodes(raw);
        if (codes.size() <= 1) {
            // If splitting found nothing (for example, raw shorter than four characters), the raw
            // text is registered as is and the echo check is skipped.
            String c = codes.isEmpty() ? raw : codes.get(0);
            if (!codes.isEmpty() && isBatchEcho(c, fromBc)) return; // 另一通道的回声
            // 单码的反馈由 onScanOne 自己给出(beepOk/beepDup+提示)
            if (onScanOne(c)) rememberBatch(Collections.singletonList(c), fromBc);
            return;
        }
        // 一码含多个 SN：去重、去回声后逐个走主链路登记，最后汇总播报
        List<String> fresh = new ArrayList<>();
        // Codes repeated inside one scan are collapsed, and codes the other channel just delivered
        // are dropped before anything is registered.
        for (String c : codes) if (!fresh.contains(c) && !isBatchEcho(c, fromBc)) fresh.add(c);
        if (fresh.isEmpty()) return; // 整批都是回声
        // The batch is remembered before registration, so the other channel's copy arriving
        // meanwhile is treated as an echo.
        rememberBatch(fresh, fromBc);
        int ok = 0, dup = 0;
        for (String c : fresh) {
            if (onScanOne(c)) ok++; else dup++;
        }
        // A single summary beep and announcement follow the batch, after onScanOne's own per-code
        // feedback.
        U.beepOk(requireActivity());
        U.speak(requireContext(), "解析" + fresh.size() + "个条码，成功" + ok + "个"
                + (dup > 0 ? "，重复" + dup + "个" : ""));
        toast("多码二维码：共 " + fresh.size() + " 个 SN · 成功 " + ok
                + (dup > 0 ? " · 重复 " + dup : ""));
    }

    // 各通道(广播/楔入)各记一份近期登记的条码及时间；另一通道在窗口期内收到的同码算回声
    private static final long BATCH_ECHO_MS = 15000L;
    /**
     * Per-channel maps from code to the time it was last remembered; each channel checks the
     * other's map.
     */
    private final HashMap<String, Long> echoBc = new HashMap<>();
    private final HashMap<String, Long> echoWed = new HashMap<>();

    private HashMap<String, Long> echoMap(boolean fromBc) {
        return fromBc ? echoBc : echoWed;
    }

    /**
     * A code is an echo only if the opposite channel recorded it under 15000 ms ago; for example,
     * recorded at t and seen at t+200 it is dropped, seen at t+16000 the stale entry is removed
     * and the code passes.
     */
    private boolean isBatchEcho(String code, boolean fromBc) {
        HashMap<String, Long> other = echoMap(!fromBc);
        Long t = other.get(code);
        if (t == null) return false;
        if (System.currentTimeMillis() - t >= BATCH_ECHO_MS) {
            other.remove(code);
            return false;
        }
        return true;
    }

    private void rememberBatch(List<String> codes, boolean fromBc) {
        long now = System.currentTimeMillis();
        HashMap<String, Long> mine = echoMap(fromBc);
        Iterator<Map.Entry<String, Long>> it = mine.entrySet().iterator();
        while (it.hasNext()) {
            // Expired entries are pruned on each call so the map does not grow with every scan.
            if (now - it.next().getValue() >= BATCH_ECHO_MS) it.remove(); // 清理过期条目
        }
        for (String c : codes) mine.put(c, now);
    }

    /** 按常见分隔符(换行/逗号/分号/竖线/空格/制表)解析一码多 SN */
    private static List<String> splitCodes(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        String r = raw.trim();
        if (r.isEmpty()) return out;
        // One or more of the listed separators count as a single split, so a run like a comma
        // followed by a space does not produce empty parts.
        String[] parts = r.split("[\\r\\n\\t,;| ]+");
        if (parts.length > 1) {
            for (String p : parts) {
                String t = p.trim();
                // Parts shorter than four characters are discarded; for example, "AB12,CD34 X"
                // yields AB12 and CD34.
                if (t.length() >= 4) out.add(t);
            }
        }
        // Text without separators, or whose parts were all too short, is kept whole if it has at
        // least four characters; for example, "007123" stays one code with its leading zeros.
        if (out.isEmpty() && r.length() >= 4) out.add(r); // 单码保持原样(含前导0等)
        return out;
    }

    /** 单个 SN 的主链路；登记成功返回 true、重复未登记返回 false */
    private boolean onScanOne(String code) {
        if (!isAdded()) return false;
        Activity a = requireActivity();
        // Job number, operator and warehouse come from preferences, with an empty string when
        // unset, and are stamped on every record.
        String job = U.get(a, "job_no", "");
        String operator = U.get(a, "operator", "");
        String device = U.deviceId(a);
        String wh = U.get(a, "warehouse", "");

        if (mode == 2) {
            // 盘点模式：当日已盘过的 SN 拦截
            String order = ensureOrder(2);
            // In stocktake mode a code already checked today is always rejected, whatever the
            // allow-duplicates switch says.
            if (store.snScannedToday(code, "CHECK")) {
                U.beepDup(a);
                U.speak(a, "扫码重复");
                toast("⚠ 重复：" + code + " 已盘过");
                return false;
            }
            store.addRecord(code, "CHECK", order, null, "", wh, job, operator, device, null, null);
            // Each stocktake scan is written both as a CHECK record and as a detail line of the
            // stocktake order; the toast then shows that order's running count.
            store.addToStocktakeDetail(order, code, job, device);
            U.beepOk(a);
            toast("已盘 " + store.stocktakeCount(order) + " · " + code);
            CloudSync.pushSoon(requireContext());
            refreshStats();
            return true;
        }

        String type = (mode == 0) ? "IN" : "OUT";
        String order = ensureOrder(mode);
        boolean allowDup = "1".equals(U.get(requireContext(), "allow_dup", "0"));
        String cust = (mode == 1) ? currentCustomer() : null;
        // Only outbound mode reads the customer; an unknown name or code is created with empty
        // extra fields before the record is written.
        if (cust != null && !store.customerExists(cust)) {          // 出库输入了客户代码但没建档 → 自动建档
            store.addCustomer(cust, "", "", "", "");
            toast("已自动建档：" + cust);
        }
        String sup = (mode == 0) ? currentSupplier() : null;
        if (sup != null && !store.supplierExists(sup)) {            // 入库填了供应商没建档 → 自动建档
            store.addSupplier(sup, "", "");
            toast("已自动建档：" + sup);
        }
        // Outbound records carry the picking note and inbound records carry the supplier note.
        String note = (mode == 1) ? currentNote() : ((mode == 0) ? currentSupNote() : null);
        if (store.snScannedToday(code, type)) {
            U.beepDup(a);
            U.speak(a, "扫码重复");
            toast("⚠ 重复：" + code + " 今天已" + MODES[mode] + "过"
                    + (allowDup ? "（已允许重复，再次扫码可录入）" : ""));
            // With duplicates allowed, the duplicate warning is still given, but the record is
            // written and counts as success.
            if (allowDup) { // 允许重复：照常登记
                store.addRecord(code, type, order, cust, "", wh, job, operator, device, note, sup);
                CloudSync.pushSoon(requireContext()); // 和正常扫码路径一致推送
                refreshStats();
                return true;
            }
            return false;
        }
        store.addRecord(code, type, order, cust, "", wh, job, operator, device, note, sup);
        U.beepOk(a);
        CloudSync.pushSoon(requireContext()); // 登记即推送
        refreshStats();
        return true;
    }

    private void paintDupState() {
        // Skipped before the view exists or after the fragment is detached, since both the label
        // and the context are needed.
        if (tvDupState == null || !isAdded()) return;
        boolean allow = "1".equals(U.get(requireContext(), "allow_dup", "0"));
        tvDupState.setText(allow ? "允许录入" : "拦截中");
        tvDupState.setTextColor(requireContext().getColor(allow ? R.color.ok : R.color.warn));
    }

    @Override
    public void onResume() {
        super.onResume();
        // 回到前台时按已保存的设置同步重复扫码开关（先摘监听，避免触发播报）
        if (swDup == null || !isAdded()) return;
        swDup.setOnCheckedChangeListener(null);
        swDup.setChecked("1".equals(U.get(requireContext(), "allow_dup", "0")));
        paintDupState();
        swDup.setOnCheckedChangeListener((btn, on) -> {
            U.put(requireContext(), "allow_dup", on ? "1" : "0");
            paintDupState();
            U.speak(requireContext(), on ? "已允许重复扫码" : "已禁止重复扫码");
        });
    }

    private void refreshStats() {
        if (!isAdded()) return;
        // All three daily counters are refreshed, while the list shows only the current mode's
        // records for today.
        tvIn.setText(String.valueOf(store.countTypeToday("IN")));
        tvOut.setText(String.valueOf(store.countTypeToday("OUT")));
        tvChk.setText(String.valueOf(store.countTypeToday("CHECK")));
        String type = (mode == 0) ? "IN" : (mode == 1 ? "OUT" : "CHECK");
        adapter.setData(store.todayRecords(type));
    }

    private void pickBrand() {
        String cur = kit == null ? "SUNMI" : kit.getBrand();
        int checked = 0;
        // The current brand's index preselects the dialog; an unknown brand leaves the first entry
        // selected.
        for (int i = 0; i < ScanKit.BRAND_VALUES.length; i++)
            if (ScanKit.BRAND_VALUES[i].equals(cur)) checked = i;
        new AlertDialog.Builder(requireContext())
                .setTitle("选择 PDA 扫码头品牌")
                .setSingleChoiceItems(ScanKit.BRAND_LABELS, checked, (d, w) -> {
                    // BRAND_LABELS and BRAND_VALUES are read at the same index, so they must list
                    // brands in the same order.
                    if (kit != null) kit.setBrand(ScanKit.BRAND_VALUES[w]);
                    toast("已选择：" + ScanKit.BRAND_LABELS[w]
                            + (ScanKit.BRAND_VALUES[w].equals("SUNMI") ? "（广播自动接收）" : ""));
                    d.dismiss();
                })
                .show();
    }

    private void cameraScan() {
        IntentIntegrator.forSupportFragment(this)
                .setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
                .setPrompt("对准条码").setBeepEnabled(true).initiateScan();
    }

    @Override
    public void onActivityResult(int req, int res, Intent data) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // getContents is null when the scan was cancelled; both cases go to super.
        IntentResult r = IntentIntegrator.parseActivityResult(req, res, data);
        // Camera results go through onScan like scanner input; with no ScanKit channel of their
        // own, echo checks use the last channel ScanKit reported.
        if (r != null && r.getContents() != null) onScan(r.getContents()); // 相机输出统一走 onScan
        else super.onActivityResult(req, res, data);
    }

    private void toast(String s) { Toast.makeText(requireContext(), s, Toast.LENGTH_SHORT).show(); }

    // ---- 当日记录适配器 ----
    private class RecordAdapter extends BaseAdapter {
        private List<Store.Row> data;
        RecordAdapter(List<Store.Row> d) { data = d; }
        void setData(List<Store.Row> d) { data = d; notifyDataSetChanged(); }
        @Override public int getCount() { return data.size(); }
        @Override public Object getItem(int p) { return data.get(p); }
        /**
         * Returns the position rather than the record id; selection and deletion read Row.id from
         * getItem instead.
         */
        @Override public long getItemId(int p) { return p; }
        @Override public View getView(int p, View cv, ViewGroup parent) {
            if (cv == null) cv = getLayoutInflater().inflate(R.layout.item_record, parent, false);
            Store.Row r = data.get(p);
            TextView selBox = cv.findViewById(R.id.selBox);
            // The check box is shown only in selection mode, and its mark and color follow selIds
            // for the row's id.
            selBox.setVisibility(selMode ? View.VISIBLE : View.GONE);
            selBox.setText(selIds.contains(r.id) ? "✓" : "○");
            selBox.setTextColor(requireContext().getColor(selIds.contains(r.id) ? R.color.accent : R.color.sub));
            TextView sn = cv.findViewById(R.id.tvSn);
            TextView meta = cv.findViewById(R.id.tvMeta);
            TextView badge = cv.findViewById(R.id.tvBadge);
            sn.setText(r.sn);
            String m = r.timeStr + " · " + nz(r.operator);
            if (r.customer != null && !r.customer.isEmpty()) m += " · " + r.customer;
            meta.setText(m);
            // Uploaded records get an extra suffix and a different badge color, so local-only
            // records stand out.
            if (r.uploaded == 1) {
                badge.setText(r.typeCn() + " · 已上传");
                badge.setTextColor(0xFFFF453A);
            } else {
                badge.setText(r.typeCn());
                badge.setTextColor(0xFFF5F5F7);
            }
            // Inbound records use the highlighted chip background, and all other types use the
            // plain one.
            badge.setBackgroundResource("IN".equals(r.type) ? R.drawable.bg_chip_on : R.drawable.bg_chip_off);
            return cv;
        }
        private String nz(String s) { return s == null ? "" : s; }
    }
}
