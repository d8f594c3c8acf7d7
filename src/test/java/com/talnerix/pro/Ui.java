package com.talnerix.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talnerix.pro.db.Store;
import com.talnerix.pro.ui.LoginActivity;
import com.talnerix.pro.ui.MainActivity;
import com.talnerix.pro.util.U;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Test helper: fresh app state, the app's own start, and a user's taps, dialogs and toasts. */
public final class Ui {
    private Ui() {}

    public static Context ctx() { return RuntimeEnvironment.getApplication(); }

    /** U and Store keep static singletons across Robolectric tests: point them at this test's app. */
    public static void reset() throws Exception {
        set(U.class, "sp", ctx().getSharedPreferences("pro", Context.MODE_PRIVATE));
        Object old = field(Store.class, "inst").get(null);
        if (old != null) ((SQLiteOpenHelper) field(Store.class, "helper").get(old)).close();
        set(Store.class, "inst", null);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(Class<?> c, String name, Object v) throws Exception { field(c, name).set(null, v); }

    /** Starts the launcher activity and follows each activity it starts; returns the last one. */
    public static Activity launch() { return follow(new Intent(ctx(), LoginActivity.class)); }

    public static Activity follow(Intent next) {
        Activity a = null;
        for (int n = 0; next != null; next = shadowOf(a).getNextStartedActivity()) {
            if (++n > 10) throw new AssertionError("activities keep starting each other");
            try {
                a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            } catch (ClassNotFoundException e) { throw new AssertionError(e); }
            idle();
        }
        return a;
    }

    public static MainActivity main() { return (MainActivity) launch(); }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits (up to 10 s) for background work, running the main looper meanwhile. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { idle(); Thread.sleep(50); }
        idle();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Opens tab idx (0..4) as a user taps it and returns its fragment's view. */
    public static View tab(MainActivity a, int idx) {
        a.findViewById(new int[]{R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5}[idx]).performClick();
        idle();
        return page(a);
    }

    /** The view of the page that is showing. */
    public static View page(MainActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.container);
        return f.requireView();
    }

    public static void click(View root, int id) { root.findViewById(id).performClick(); idle(); }

    public static void type(View root, int id, String s) { ((TextView) root.findViewById(id)).setText(s); idle(); }

    public static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /** A scanner gun types the code into the hidden wedge and ends it with Enter. */
    public static void scan(View root, String code) { type(root, R.id.wedge, code + "\n"); }

    public static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    public static void press(int which) { dialog().getButton(which).performClick(); idle(); }

    public static void pick(int pos) { dialog().getListView().performItemClick(null, pos, pos); idle(); }

    /** Taps item pos of the popup menu or dropdown that is showing. */
    public static void menu(int pos) {
        ListView lv = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        idle();
    }

    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** All text that the showing dialog holds (title, message, items). */
    public static String dialogText() {
        StringBuilder sb = new StringBuilder();
        collect(dialog().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    public static String toast() { return ShadowToast.getTextOfLatestToast(); }
}
