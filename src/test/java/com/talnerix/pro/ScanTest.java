/*
 * Exercises the scan page through every input channel and the rules behind it. These cover
 * duplicate blocking and its stocktake exception, and the short window in which ScanKit drops a
 * code read again. They also cover splitting one code into several serial numbers,
 * password-guarded deletion, one order number kept per mode, and customer lookup by name or code.
 * Each test starts on the scan page of a fresh main screen, where plain scans are recorded as
 * outbound.
 */
package com.talnerix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.talnerix.pro.db.Store;
import com.talnerix.pro.scan.ScanKit;
import com.talnerix.pro.ui.MainActivity;
import com.talnerix.pro.util.U;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Job 5: the scan workbench, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private MainActivity a;
    private View v;
    private Store store;

    @Before public void setUp() throws Exception {
        Ui.reset();
        a = Ui.main();
        v = Ui.page(a);
        // Read directly to check what the page stored.
        store = Store.get(a);
    }

    private void broadcast(String data) {
        // Sends the PDA scan broadcast with the code in the data extra, then idles so the receiver
        // runs.
        a.sendBroadcast(new Intent(ScanKit.SUNMI_DATA).putExtra("data", data));
        Ui.idle();
    }

    /** ScanKit drops the same code read again within 800 ms; a real second scan comes later. */
    private static void later() throws InterruptedException { Thread.sleep(850); }

    /**
     * Today's outbound records only.
     */
    private List<Store.Row> out() { return store.todayRecords("OUT"); }

    @Test public void everyInputRecordsAnOutboundScan() {
        Ui.type(v, R.id.etCust, "东方");
        Ui.type(v, R.id.etNote, "加急");
        Ui.scan(v, "SN10001");                               // scanner gun
        // A customer name not yet known is created on the first scan and announced.
        assertEquals("已自动建档：东方", Ui.toast());
        broadcast("SN10002");                                // PDA broadcast

        Ui.click(v, R.id.btnMore);                           // 更多 → 手动输入条码
        Ui.menu(1);
        // The manual field is the view just above rowOrder in their shared parent, found by index.
        ViewGroup row = (ViewGroup) ((ViewGroup) v.findViewById(R.id.rowOrder).getParent()).getChildAt(
                ((ViewGroup) v.findViewById(R.id.rowOrder).getParent()).indexOfChild(v.findViewById(R.id.rowOrder)) - 1);
        EditText manual = Ui.find(row, EditText.class);
        manual.setText("SN10003");
        // Pressing done on the keyboard submits the code.
        manual.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Ui.idle();

        Ui.click(v, R.id.btnMore);                           // 更多 → 摄像头扫码
        Ui.menu(0);
        ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
        // The camera option starts a ZXing scan intent for a result.
        assertEquals("com.google.zxing.client.android.SCAN", cam.intent.getAction());
        // Feeds back a result the way ZXing does, with the code under SCAN_RESULT.
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SN10004"));
        Ui.idle();

        List<Store.Row> rows = out();
        assertEquals(4, rows.size());
        String order = Ui.text(v, R.id.tvOrder).replace("单号：", "");
        assertTrue(order.startsWith("CK"));
        // All four channels produce records with the same customer, note, order and job number.
        for (Store.Row r : rows) {
            assertEquals("东方", r.customer);
            assertEquals("加急", r.note);
            assertEquals(order, r.orderNo);
            assertEquals("LOCAL", r.jobNo);
        }
        assertEquals("4", Ui.text(v, R.id.tvOut));
        assertEquals(4, ((ListView) v.findViewById(R.id.list)).getAdapter().getCount());

        Ui.click(v, R.id.btnMore);                           // 更多 → 扫码头品牌
        Ui.menu(2);
        // Picks the second brand in the list.
        Ui.pick(1);
        assertEquals(ScanKit.BRAND_NEWLAND, U.get(a, "scan_brand", ""));
    }

    @Test public void repeatsAreBlockedUnlessAllowedButNeverInStocktake() throws Exception {
        Ui.scan(v, "SN2000");
        // Past the drop window, so the second read is a real repeat that the duplicate rule
        // blocks.
        later();
        Ui.scan(v, "SN2000");
        assertEquals(1, out().size());
        assertTrue(Ui.toast().startsWith("⚠ 重复：SN2000"));
        assertEquals("拦截中", Ui.text(v, R.id.tvDupState));

        ((Switch) v.findViewById(R.id.swDup)).setChecked(true);
        assertEquals("1", U.get(a, "allow_dup", ""));
        assertEquals("允许录入", Ui.text(v, R.id.tvDupState));
        later();
        Ui.scan(v, "SN2000");
        assertEquals(2, out().size());

        // Stocktake ignores allow_dup, so the second read of the same code is still blocked.
        Ui.click(v, R.id.chipCheck);
        later();
        Ui.scan(v, "SN2000");
        later();
        Ui.scan(v, "SN2000");
        assertEquals(1, store.todayRecords("CHECK").size());
        assertEquals("⚠ 重复：SN2000 已盘过", Ui.toast());
    }

    @Test public void multiCodeIsSplitAndTheOtherChannelsEchoIsDropped() throws Exception {
        // The separators here are comma, semicolon, bar and space; four codes are recorded and the
        // trailing ab is not.
        broadcast("AAAA1,BBBB2;CCCC3|DDDD4 ab");
        assertEquals(4, out().size());
        assertEquals("多码二维码：共 4 个 SN · 成功 4", Ui.toast());

        // Read within the window after the broadcast, these gun codes add no record and leave the
        // toast unchanged.
        Ui.scan(v, "AAAA1 BBBB2");                           // the gun echoes the same batch
        Ui.scan(v, "CCCC3");
        assertEquals(4, out().size());
        assertEquals("多码二维码：共 4 个 SN · 成功 4", Ui.toast());

        later();
        // After the window, the same code counts as a repeat even on the broadcast channel.
        broadcast("CCCC3");                                  // the same channel again is a repeat
        assertTrue(Ui.toast().startsWith("⚠ 重复：CCCC3"));
        Ui.scan(v, "EEEE5");
        // A new code from the gun is still recorded.
        assertEquals(5, out().size());
    }

    private void longPress(int pos) {
        ListView list = v.findViewById(R.id.list);
        // Calls the listener directly with no view; position and id are the same number.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        Ui.idle();
    }

    private void password(String p) {
        // The first EditText in the dialog takes the password.
        Ui.find(Ui.dialog().getWindow().getDecorView(), EditText.class).setText(p);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test public void deletingNeedsThePassword() {
        for (String c : new String[]{"DEL001", "DEL002", "DEL003"}) Ui.scan(v, c);
        longPress(0);
        // Position 0 is the newest record, DEL003.
        Ui.pick(0);                                          // 单个删除
        password("000000");
        assertEquals("密码错误，未删除", Ui.toast());
        assertEquals(3, out().size());
        longPress(0);
        Ui.pick(0);
        // Spaces around the password are trimmed.
        password(" 211985 ");
        assertEquals(2, out().size());
        assertFalse(store.snScannedToday("DEL003", "OUT"));

        longPress(0);
        Ui.pick(1);                                          // 批量删除
        assertEquals(View.VISIBLE, v.findViewById(R.id.selBar).getVisibility());
        ListView list = v.findViewById(R.id.list);
        // Selects position 1, which is DEL001 among the two records left.
        list.getOnItemClickListener().onItemClick(list, null, 1, 1);
        assertEquals("已选 1 条", Ui.text(v, R.id.tvSelCount));
        Ui.click(v, R.id.btnBatchDel);
        // A wrong password deletes nothing and keeps the selection for a second try.
        password("1");
        assertEquals(2, out().size());
        Ui.click(v, R.id.btnBatchDel);
        password("211985");
        assertEquals("已删除 1 条", Ui.toast());
        assertEquals("DEL002", out().get(0).sn);
        // A successful delete closes selection mode.
        assertEquals(View.GONE, v.findViewById(R.id.selBar).getVisibility());
    }

    @Test public void eachModeKeepsItsOwnOrderNumber() throws Exception {
        String ck = Ui.text(v, R.id.tvOrder);
        Ui.click(v, R.id.chipIn);
        String rk = Ui.text(v, R.id.tvOrder);
        // Inbound numbers start with RK, followed by U.day() and a dash.
        assertTrue(rk.startsWith("单号：RK" + U.day() + "-"));
        Ui.click(v, R.id.chipCheck);
        String pd = Ui.text(v, R.id.tvOrder).replace("单号：", "");
        assertTrue(pd.startsWith("PD"));
        // The stocktake number is the open task held in the store.
        assertEquals(pd, store.openTaskNo());
        Ui.click(v, R.id.chipOut);
        // Returning to outbound restores its earlier number.
        assertEquals(ck, Ui.text(v, R.id.tvOrder));

        Ui.type(v, R.id.etCust, "东方");
        Thread.sleep(2);
        Ui.click(v, R.id.btnNewOrder);
        assertNotEquals(ck, Ui.text(v, R.id.tvOrder));
        // Starting a new order clears the customer field but leaves the stored inbound number as
        // it was.
        assertEquals("", Ui.text(v, R.id.etCust));
        assertEquals(rk.replace("单号：", ""), U.get(a, "cur_order_in", ""));
    }

    /** What the field offers after s is typed: the dropdown's entries, none when it is closed. */
    private Set<String> offers(int id, String s) {
        AutoCompleteTextView et = v.findViewById(id);
        Ui.type(v, id, s);
        // The dropdown filter runs on its own looper, so every looper is idled before the entries
        // are read.
        for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();   // the field's filter thread
        Ui.idle();
        Set<String> out = new HashSet<>();
        // Entries count only while the popup is open; a closed dropdown gives the empty set.
        for (int i = 0; et.isPopupShowing() && i < et.getAdapter().getCount(); i++) out.add(et.getAdapter().getItem(i).toString());
        return out;
    }

    @Test public void customerCodesResolveAndNewNamesAreCreated() {
        store.addCustomer("东方物流", "DF", "", "", "");
        store.addCustomer("东方", "", "", "", "");
        // A name prefix matches both customers.
        assertEquals(Set.of("东方物流", "东方"), offers(R.id.etCust, "东"));
        String second = ((AutoCompleteTextView) v.findViewById(R.id.etCust)).getAdapter().getItem(1).toString();
        Ui.menu(1);
        assertEquals(second, Ui.text(v, R.id.etCust));
        assertEquals(Set.of("东方物流"), offers(R.id.etCust, "物流"));
        // The customer code DF finds the named customer.
        assertEquals(Set.of("东方物流"), offers(R.id.etCust, "DF"));
        Ui.scan(v, "SN3001");
        // After DF was typed, the record carries the resolved name.
        assertEquals("东方物流", out().get(0).customer);
        // No customer is created under the code itself.
        assertFalse(store.customerExists("DF"));

        Ui.click(v, R.id.chipIn);
        Ui.type(v, R.id.etSupplier, "华南供应");
        Ui.type(v, R.id.etSupNote, "样品");
        Ui.scan(v, "SN3002");
        Store.Row in = store.todayRecords("IN").get(0);
        assertEquals("华南供应", in.supplier);
        assertEquals("样品", in.note);
        // An unknown supplier is created on the scan, as customers are.
        assertTrue(store.supplierExists("华南供应"));
    }
}
