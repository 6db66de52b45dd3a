/*
 * Helpers that put the app into a known state for each Robolectric test and drive its asynchronous
 * work. serve clears the ImageRequestManager singleton and points FeedServer at a data file. prefs
 * writes the booleans MainActivity reads when it starts, and launch combines these with a wait for
 * the first load. runUntil drives the main looper while Volley's network threads run in real time,
 * and row and handler build on it to reach list rows and to register apps that open links.
 */
package com.dravolin.electric.electriccarsnews;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.FeedServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the server stand-in, the main looper, and launching the app. */
class Harness {

    /**
     * This is a path relative to the test working directory; FeedJobsTest also reads it directly
     * with Paths.get.
     */
    static final String SAMPLE = "stubs/sample-feeds.json";

    /**
     * Serves this data file. Like a new process, each test gets a new image and request queue:
     * Robolectric drops the main looper's queue between tests, and with it Volley's deliveries.
     */
    static void serve(String dataFile) throws Exception {
        // The singleton's private static field is reached by reflection; the old queue is stopped
        // so no response from an earlier test is delivered to this one.
        Field instance = ImageRequestManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((ImageRequestManager) instance.get(null)).getRequestQueue().stop();
            instance.set(null, null);
        }
        FeedServer.start();
        FeedServer.load(dataFile);
    }

    /** Runs the main looper, clock included, until the condition holds (10 s at most). */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each step. The 10 ms sleep gives the network threads
        // real time to work, and idleFor moves the looper clock 10 ms so queued deliveries and
        // delayed posts run. The assert fails the test once 10 s have passed.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static void prefs(String key, boolean value) {
        // "testpref" has to match the preference file the app reads. commit writes synchronously,
        // so an activity built right after this sees the value.
        RuntimeEnvironment.getApplication().getSharedPreferences("testpref", Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).commit();
    }

    /** Starts MainActivity past the first-run disclaimer and waits for the feeds and the stock. */
    static ActivityController<MainActivity> launch(boolean latest, boolean discussions) throws Exception {
        prefs("isFirstRun", false);
        prefs("isLatestNews", latest);
        prefs("shouldShowRedditDiscussions", discussions);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The load is treated as finished once the dots are no longer visible and the stock text
        // contains "$".
        runUntil(() -> activity.loadingDots.getVisibility() != View.VISIBLE && activity.stockPriceText.contains("$"));
        return controller;
    }

    /** The row at this position, laid out on screen. */
    static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        // Scrolling does not lay out the row at once, so the helper waits until a holder exists
        // for that position.
        runUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Installs an app that opens web links. */
    static void handler(String packageName) {
        // The activity name is the package plus ".Main". The activity is added before its filter,
        // so the filter is attached to a known component.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }
}
