/*
 * Runs the app under Robolectric as a headless host and reports on each launcher screen. It starts
 * the application through Host, then asks the package manager which activities answer
 * MAIN/LAUNCHER in the app's own package. Each one is built and set up, and Host is given time to
 * run. Its visible texts are then printed and its decor view is drawn to a PNG in target/screens.
 * Nothing is asserted, so the test fails only if a screen throws while it is built, drawn or
 * written.
 */
package com.miritix.hlengiwemhlaba;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: Robolectric as the app's host launches the application and each launcher activity of the manifest,
 * prints what each screen shows and writes its screenshot to target/screens/. Run with {@code mvn test -Dtest=AppHost}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Application app = host.app;
        // The launch counter is read from shared preferences with a default of 0, so a first run
        // prints 0.
        System.out.println("Started " + app.getClass().getName() + ", launch "
                + app.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0));
        // setPackage keeps the query to this app's own activities, so launchers of other installed
        // packages are not listed.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        File screens = new File("target/screens");
        // The directory must exist before any FileOutputStream below opens a file in it.
        screens.mkdirs();
        for (ResolveInfo info : launchers) {
            // asSubclass throws ClassCastException if a manifest launcher entry is not an
            // Activity, which ends the run.
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // The MAIN intent is copied and aimed at this one activity, so each screen starts as
            // if it were launched from the home screen.
            Activity activity = Robolectric.buildActivity(screen, new Intent(main).setClassName(app, info.activityInfo.name))
                    .setup().get();
            // Host gets time to run work queued during setup, such as loaders, before the screen
            // is read.
            host.run(1000);
            View root = activity.getWindow().getDecorView();
            StringBuilder shown = new StringBuilder();
            collectTexts(root, shown);
            System.out.println("== " + screen.getSimpleName() + " ==" + shown);
            // Bitmap.createBitmap rejects a zero width or height, so a view that was never laid
            // out still gets a 1x1 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(screens, screen.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot: " + png.getAbsolutePath());
        }
    }

    /**
     * Walks the tree depth-first in child order, appending each non-empty text on its own indented
     * line.
     */
    private static void collectTexts(View view, StringBuilder shown) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses count too, so their labels appear in the printout.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("\n   ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), shown);
            }
        }
    }
}
