/*
 * Runs the app end to end against the feed server. The server starts, and optionally loads a data
 * file, before the launcher activity is built. The main looper is then pumped for about three
 * seconds, and only after that are the view tree and any open dialog printed and the decor view
 * drawn to a PNG.
 */
package com.dravolin.electric.electriccarsnews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.FeedServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the manifest's MAIN/LAUNCHER activity under Robolectric, lets the main
 * looper run, prints what the screen shows and saves a screenshot to target/screenshot.png.
 * The feeds come from the server stand-in, with the data file named by -Dfeeds=FILE.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        FeedServer.start();
        // Without -Dfeeds no host is registered with the server, so every https request the app
        // makes fails as an unknown host.
        if (System.getProperty("feeds") != null) {
            FeedServer.load(System.getProperty("feeds"));
        }
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The launch intent's component names the launcher activity; asSubclass fails at once if
        // that class is not an Activity, and setup() drives it through create, start and resume.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // About 150 rounds: each advances the paused main looper by 20 ms and sleeps 20 ms of real
        // time, so replies from worker threads can arrive and be posted before the screen is read.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        View window = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(window, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog");
            print(dialog.getWindow().getDecorView(), "");
        }

        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: target/screenshot.png");
    }

    /** Prints the texts of the views that are shown on screen, the toolbars' titles and menus. */
    private static void print(View view, String indent) {
        // Hidden views and views clipped fully off screen are skipped along with their whole
        // subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // A Toolbar's children are not visited, so its title is printed once, from getTitle.
        if (view instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) view;
            System.out.println(indent + "Action bar: " + (toolbar.getTitle() == null ? "" : toolbar.getTitle()));
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                System.out.println(indent + "  Menu item: " + menu.getItem(i).getTitle());
            }
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Items of a RecyclerView get an extra '| ' and a '+--' line after each, so list rows
            // stand apart in the output.
            String childIndent = view.getClass().getSimpleName().equals("RecyclerView") ? indent + "| " : indent;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), childIndent);
                if (!childIndent.equals(indent)) {
                    System.out.println(indent + "+--");
                }
            }
        }
    }
}
