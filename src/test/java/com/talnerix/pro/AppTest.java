/*
 * Checks the launch path in local mode and the main frame. The launcher entry is the login screen.
 * With cloud mode unset, it moves on to the main screen after filling in local defaults, and it
 * never overwrites values already stored. Each test starts with Ui.reset.
 */
package com.talnerix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnerix.pro.ui.LoginActivity;
import com.talnerix.pro.ui.MainActivity;
import com.talnerix.pro.ui.OrdersFragment;
import com.talnerix.pro.ui.ScanFragment;
import com.talnerix.pro.ui.SearchFragment;
import com.talnerix.pro.ui.StocktakeFragment;
import com.talnerix.pro.ui.SyncFragment;
import com.talnerix.pro.util.U;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Jobs 1, 2 and 4: the start, local mode's first start, the main frame. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Before public void setUp() throws Exception { Ui.reset(); }

    @Test public void startsFromLauncherInLocalMode() {
        assertTrue(Ui.ctx() instanceof App);
        List<ResolveInfo> l = Ui.ctx().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Ui.ctx().getPackageName()), 0);
        // The first launcher match is checked, the same one Start follows.
        assertEquals(LoginActivity.class.getName(), l.get(0).activityInfo.name);

        // the host device's id (Robolectric's device has none)
        Settings.Secure.putString(Ui.ctx().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // With cloud_mode unset, launching ends on MainActivity rather than stopping at login.
        Activity a = Ui.launch();
        assertTrue(a instanceof MainActivity);
        assertEquals("LOCAL", U.get(a, "job_no", ""));
        assertEquals("本地", U.get(a, "operator", ""));
        assertEquals("总仓库", U.get(a, "warehouse", ""));
        // The device serial defaults to the ANDROID_ID set above.
        assertEquals("a1b2c3", U.get(a, "device_sn", ""));
        // The subtitle joins warehouse, operator and job number with a middle dot.
        assertEquals("总仓库 · 本地 · LOCAL", Ui.text(a.getWindow().getDecorView(), R.id.tvSub));
    }

    @Test public void localModeKeepsWhatIsAlreadySet() {
        // Preset values must survive the local-mode defaults, while operator, not preset here,
        // still gets its default.
        U.put(Ui.ctx(), "device_sn", "SN-1");
        U.put(Ui.ctx(), "warehouse", "二号仓");
        U.put(Ui.ctx(), "job_no", "A07");
        Activity a = Ui.launch();
        assertEquals("二号仓 · 本地 · A07", Ui.text(a.getWindow().getDecorView(), R.id.tvSub));
        assertEquals("SN-1", U.get(a, "device_sn", ""));
    }

    @Test public void tabsSwitchPagesAndLogoutNeedsTapThenLongPress() {
        MainActivity a = Ui.main();
        Class<?>[] pages = {ScanFragment.class, OrdersFragment.class, StocktakeFragment.class,
                SearchFragment.class, SyncFragment.class};
        // Walking from the last tab down means each tap moves away from the page shown before it.
        for (int i = 4; i >= 0; i--) {
            Ui.tab(a, i);
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(pages[i], f.getClass());
            TextView label = a.findViewById(new int[]{R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5}[i])
                    .findViewById(R.id.tvTab);
            // The selected tab's label takes the accent colour.
            assertEquals(a.getColor(R.color.accent), label.getCurrentTextColor());
        }

        TextView title = a.findViewById(R.id.tvTitle);
        assertFalse(title.performLongClick());       // not armed before the title is tapped
        title.performClick();
        // After one tap on the title, the long press is handled and opens the logout dialog.
        assertTrue(title.performLongClick());
        Ui.idle();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        // The default "x" makes the check fail if job_no was removed instead of stored as empty.
        assertEquals("", U.get(a, "job_no", "x"));
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void mainWithoutJobNoGoesBackToLogin() {
        // Built directly, skipping login, so no job_no is set.
        MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
