/*
 * Walks one stocktake task through its life: counting scans into it from the scan page and seeing
 * them on tab 2. It then checks that a second open task is refused, exports, finishes, and creates
 * the next task from a form. The scan page and tab 2 share the open task through Store. The test
 * therefore reads Store.openTaskNo() to tell the new task from the first.
 */
package com.talnerix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.talnerix.pro.db.Store;
import com.talnerix.pro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: stocktake counting, only one open task, finish, new task, export. */
@RunWith(RobolectricTestRunner.class)
public class StocktakeTest {
    private MainActivity a;

    @Before public void setUp() throws Exception { Ui.reset(); a = Ui.main(); }

    @Test public void countFinishAndStartAnother() throws Exception {
        View scan = Ui.page(a);
        Ui.click(scan, R.id.chipCheck);
        // The order label reads 单号： followed by the task number; stripping the prefix leaves the
        // number that tab 2 should show.
        String task = Ui.text(scan, R.id.tvOrder).replace("单号：", "");
        Ui.scan(scan, "PD0001");
        Ui.scan(scan, "PD0002");

        View v = Ui.tab(a, 2);
        assertEquals(task, Ui.text(v, R.id.tvTask));
        assertEquals("2 台已盘", Ui.text(v, R.id.tvCount));
        Ui.click(v, R.id.btnNew);
        // Creating a task is refused while one is still open.
        assertEquals("已有进行中的盘点单，请先完成它", Ui.toast());

        Ui.click(v, R.id.btnExport);
        // Two counted units export with an expected count of 3, one more than the rows counted.
        assertEquals(3, OrdersTest.xlsRows(Ui.toast()));

        Ui.click(v, R.id.btnFinish);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("无进行中的盘点单", Ui.text(v, R.id.tvTask));

        Ui.click(v, R.id.btnNew);
        View form = Ui.dialog().getWindow().getDecorView();
        assertEquals("总仓库", Ui.text(form, R.id.etTWh));
        // A name made only of spaces counts as blank, so the form is rejected and no task opens.
        Ui.type(form, R.id.etTName, "  ");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("名称/仓库必填", Ui.toast());
        assertEquals("无进行中的盘点单", Ui.text(v, R.id.tvTask));

        Ui.click(v, R.id.btnNew);
        form = Ui.dialog().getWindow().getDecorView();
        Ui.type(form, R.id.etTName, "月底盘点");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        // The number is read from Store rather than the UI, so the next lines can check that the
        // UI shows the same one.
        String fresh = Store.get(a).openTaskNo();
        assertNotEquals(task, fresh);
        assertEquals(fresh, Ui.text(v, R.id.tvTask));
        assertEquals("0 台已盘", Ui.text(v, R.id.tvCount));
        Ui.click(v, R.id.btnExport);
        // An empty task refuses to export instead of writing a file.
        assertEquals("该盘点单还没有数据", Ui.toast());
        assertTrue(Ui.text(v, R.id.tvTask).startsWith("PD"));

        // the task made here is the one the scan page counts into, until it is finished
        scan = Ui.tab(a, 0);
        Ui.click(scan, R.id.chipCheck);
        assertEquals("单号：" + fresh, Ui.text(scan, R.id.tvOrder));
        Ui.scan(scan, "ST0001");
        Ui.scan(scan, "ST0002");
        v = Ui.tab(a, 2);
        assertEquals("2 台已盘", Ui.text(v, R.id.tvCount));
        Ui.click(v, R.id.btnExport);
        assertEquals(3, OrdersTest.xlsRows(Ui.toast()));
        Ui.click(v, R.id.btnFinish);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        // After finishing, the scan page no longer counts into the finished task: its count stays
        // 2 and the order label changes.
        scan = Ui.tab(a, 0);
        Ui.click(scan, R.id.chipCheck);
        Ui.scan(scan, "ST0003");
        assertEquals(2, Store.get(a).stocktakeCount(fresh));
        assertNotEquals("单号：" + fresh, Ui.text(scan, R.id.tvOrder));
    }
}
