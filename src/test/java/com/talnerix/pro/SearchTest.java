/*
 * Checks the search tab (tab index 3) against a store seeded in setUp with two customers whose
 * names share a prefix and three records, two of them for the serial SE0001 (one out, one in).
 * Each test drives the tab as a user would through Ui: typing or scanning into etSearch, tapping
 * rows, chips and buttons. It then reads the tvSn text of every adapter row through shown().
 * Exports are checked only through the toast they raise.
 */
package com.talnerix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.talnerix.pro.db.Store;
import com.talnerix.pro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Job 8: search by keyword, by customer, by scan; type chips; timeline; export. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private MainActivity a;
    /**
     * Root view of the search tab; the scan test reassigns it after switching tabs away and back.
     */
    private View v;
    private ListView list;

    @Before public void setUp() throws Exception {
        Ui.reset();
        a = Ui.main();
        Store s = Store.get(a);
        s.addCustomer("东方", "", "", "", "");
        s.addCustomer("东方物流", "", "", "", "");
        s.addRecord("SE0001", Store.TYPE_OUT, "CK1", "东方", "", "总仓库", "A1", "张三", "d", null, null);
        s.addRecord("SE0002", Store.TYPE_OUT, "CK2", "东方物流", "", "总仓库", "A1", "张三", "d", null, null);
        s.addRecord("SE0001", Store.TYPE_IN, "RK1", null, "", "总仓库", "A1", "张三", "d", null, null);
        v = Ui.tab(a, 3);
        list = v.findViewById(R.id.list);
    }

    /**
     * Builds each row's view from the adapter and reads tvSn from it, so customer rows contribute
     * their name here just as record rows contribute their serial.
     */
    private List<String> shown() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(Ui.text(list.getAdapter().getView(i, null, list), R.id.tvSn));
        return out;
    }

    @Test public void keywordScanTimelineAndExport() throws Exception {
        assertEquals(3, shown().size());                     // today's records
        Ui.type(v, R.id.etSearch, "SE0001");
        // Both records of SE0001 match, the out one and the in one.
        assertEquals(List.of("SE0001", "SE0001"), shown());
        list.getAdapter().getView(0, null, list).performClick();
        Ui.idle();
        String tl = Ui.dialogText();
        assertTrue(tl.contains("流转轨迹 · SE0001") && tl.contains("[出库]") && tl.contains("[入库]"));
        // The neutral button exports the timeline; the expected count is one more than the two
        // records shown, just as the single SE0002 row later gives 2.
        Ui.press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(3, OrdersTest.xlsRows(Ui.toast()));

        Ui.scan(v, "SE0002");                                // a scan lands in the search box
        assertEquals("SE0002", Ui.text(v, R.id.etSearch));
        assertEquals(List.of("SE0002"), shown());
        Ui.click(v, R.id.btnExport);
        assertEquals(2, OrdersTest.xlsRows(Ui.toast()));
    }

    /**
     * A record scanned on tab 0 while the search tab is away shows on return, at the top: the 3
     * seeded records plus SR0009 make 4.
     */
    @Test public void comingBackListsWhatWasScannedMeanwhile() {
        Ui.scan(Ui.tab(a, 0), "SR0009");
        v = Ui.tab(a, 3);
        list = v.findViewById(R.id.list);
        assertEquals("SR0009", shown().get(0));
        assertEquals(4, shown().size());
    }

    @Test public void tappingACustomerListsOnlyThatCustomersRecords() {
        Ui.type(v, R.id.etSearch, "东");
        List<String> hits = shown();
        // Set.copyOf drops order and duplicates; "东" matches both customer names as rows, plus
        // records of either customer.
        assertEquals(Set.of("东方物流", "东方", "SE0002", "SE0001"), Set.copyOf(hits));
        list.getAdapter().getView(hits.indexOf("东方"), null, list).performClick();
        Ui.idle();
        assertEquals("东方", Ui.text(v, R.id.etSearch));
        // Only the exact customer 东方 counts: SE0002 belongs to 东方物流 and is left out.
        assertEquals(List.of("SE0001"), shown());
        assertEquals("客户 东方：1 条记录", Ui.toast());
    }

    @Test public void typeChipsFilterTheLoadedRows() {
        Ui.type(v, R.id.etSearch, "SE");
        Ui.click(v, R.id.chipTIn);
        // Of the three rows matching SE, only the in record passes chipTIn.
        assertEquals(List.of("SE0001"), shown());
        Ui.click(v, R.id.chipTChk);
        // No row passes chipTChk, so export reports that there is nothing to export.
        assertEquals(0, shown().size());
        Ui.click(v, R.id.btnExport);
        assertEquals("无结果可导出", Ui.toast());
        Ui.click(v, R.id.chipAll);
        // chipAll lifts the type filter while the keyword stays, bringing back all three rows.
        assertEquals(3, shown().size());
    }
}
