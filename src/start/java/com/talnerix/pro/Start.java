/*
 * Drives the app's launch under Robolectric the way a device would. It resolves the launcher
 * activity and creates it, then keeps creating whatever each activity starts next until nothing
 * more is started, so the last activity is the screen a user lands on. It then prints the title,
 * the subtitle and the five tab labels. Finally it renders the decor view into a 480 by 800
 * bitmap.
 */
package com.talnerix.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test (it asserts nothing): Robolectric creates App from the manifest, the launcher
 * activity is started as the launcher would start it, and every activity it starts in turn is followed.
 * Prints what the screen holds and saves it as target/start.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first launcher match is taken; setting the package on the intent limits the search
        // to this app's activities.
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        // An explicit component, so the loop can read the class name from it.
        launch.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        Activity a = null;
        // The update step reads the activity just built, so a login screen that finishes and
        // starts the main screen is followed to it; the loop stops once nothing further is
        // started.
        for (Intent next = launch; next != null; next = shadowOf(a).getNextStartedActivity()) {
            a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            // Runs posted main-thread work, so an activity that starts its successor from a posted
            // task is still caught.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("activity: " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finished)" : ""));
        }
        View root = a.getWindow().getDecorView();
        System.out.println("title: " + text(root, R.id.tvTitle));
        System.out.println("subtitle: " + text(root, R.id.tvSub));
        // A tab that is missing gives a null root here, and its label prints (none).
        for (int id : new int[]{R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5})
            System.out.println("tab: " + text(root.findViewById(id), R.id.tvTab));
        // Exact measure specs force the size, since a view set up this way has no real window to
        // size it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory, which under Maven is the project
        // directory.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start.png");
    }

    private static String text(View root, int id) {
        View v = root == null ? null : root.findViewById(id);
        // A missing view, or one that is not a TextView, prints (none) rather than failing.
        return v instanceof TextView ? ((TextView) v).getText().toString() : "(none)";
    }
}
