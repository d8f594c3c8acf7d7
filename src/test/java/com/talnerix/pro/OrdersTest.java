/*
 * Checks the orders tab: scans grouped under their order number as one row each, the detail dialog
 * for one order, and Excel exports read back with jxl. The two outbound scans share one order
 * number, while the inbound scan gets its own, which gives two orders.
 */
package com.talnerix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.talnerix.pro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jxl.Workbook;

/** Job 6: orders summary, detail, export of one order and of all. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    private MainActivity a;

    @Before public void setUp() throws Exception { Ui.reset(); a = Ui.main(); }

    static int xlsRows(String toast) throws Exception {
        // The toast is the prefix followed by the file path; stripping the prefix leaves the path.
        String path = toast.replace("已导出：\n", "");
        // Counts the rows of the first sheet, header row included.
        return Workbook.getWorkbook(new File(path)).getSheet(0).getRows();
    }

    @Test public void ordersAreSummedShownAndExported() throws Exception {
        View scan = Ui.page(a);
        Ui.type(scan, R.id.etCust, "东方");
        Ui.scan(scan, "OR0001");
        Ui.scan(scan, "OR0002");
        // The order number the two outbound scans share, read off the scan page.
        String ck = Ui.text(scan, R.id.tvOrder).replace("单号：", "");
        Ui.click(scan, R.id.chipIn);
        Ui.scan(scan, "OR0003");

        View v = Ui.tab(a, 1);
        ListView list = v.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = null;
        // The test does not rely on row order, so the outbound row is found by its number.
        for (int i = 0; i < 2; i++) {
            View r = list.getAdapter().getView(i, null, list);
            if (Ui.text(r, R.id.tvSn).startsWith(ck)) row = r;
        }
        // Two scans under one order show as the number followed by the count.
        assertEquals(ck + "  (2台)", Ui.text(row, R.id.tvSn));
        assertEquals("出库", Ui.text(row, R.id.tvBadge));
        assertTrue(Ui.text(row, R.id.tvMeta).contains("东方 · 本地"));

        row.performClick();
        Ui.idle();
        String shown = Ui.dialogText();
        assertTrue(shown.contains("单据明细 · " + ck));
        // The inbound scan belongs to another order and must not appear.
        assertTrue(shown.contains("OR0001") && shown.contains("OR0002") && !shown.contains("OR0003"));
        Ui.press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(3, xlsRows(Ui.toast()));               // header + this order's 2 scans

        Ui.click(v, R.id.btnExport);
        assertEquals(4, xlsRows(Ui.toast()));               // header + all 3 scans
    }

    @Test public void exportWithoutOrdersSaysSo() {
        Ui.click(Ui.tab(a, 1), R.id.btnExport);
        assertEquals("暂无单据", Ui.toast());
    }
}
