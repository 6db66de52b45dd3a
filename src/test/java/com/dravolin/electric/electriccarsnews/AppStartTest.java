/*
 * Robolectric tests of what the app shows when it opens: MainActivity's first-run disclaimer and
 * the drawer radio picked from the stored news mode, and SavedItemsActivity's empty message or its
 * list of stored articles. Each test starts from a freshly served sample feed through
 * Harness.serve. Preferences and database rows written in one step are read by the activities
 * built after it, so the order of the steps inside a test matters.
 */
package com.dravolin.electric.electriccarsnews;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void serve() throws Exception {
        Harness.serve(Harness.SAMPLE);
    }

    @Test
    public void firstLaunchShowsDisclaimerOnceAndHeaderFollowsStoredMode() {
        // No isFirstRun preference is written first, so setup shows the disclaimer; with no stored
        // mode, the hot-news radio is the one expected to be checked.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Disclaimer", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(first.getString(R.string.app_disclaimer), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(((RadioButton) first.findViewById(R.id.hotNewsNavDrawer)).isChecked());

        // The shown-dialog count must still be 1 after a second launch, so the first launch must
        // have recorded that the disclaimer was seen. The stored isLatestNews value must pick the
        // latest-news radio.
        Harness.prefs("isLatestNews", true);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(((RadioButton) second.findViewById(R.id.latestNewsNavDrawer)).isChecked());
    }

    @Test
    public void savedScreenListsNewestSavedFirstOrSaysNothingIsSaved() throws Exception {
        SavedItemsActivity empty = Robolectric.buildActivity(SavedItemsActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.nothingSavedYetInfoText).getVisibility());

        // The screen is built before any save, so the empty text is visible; the rows are then
        // written straight to the database and read by a second activity.
        ReadLaterDbHelper db = new ReadLaterDbHelper(RuntimeEnvironment.getApplication());
        db.saveArticle(RulesTest.article("Older", "https://a.example/1", 10));
        // The rows are saved as Older then Newer, and the screen must list them in the reverse
        // order, newest save first.
        db.saveArticle(RulesTest.article("Newer", "https://a.example/2", 5));
        SavedItemsActivity saved = Robolectric.buildActivity(SavedItemsActivity.class).setup().get();
        assertEquals(View.GONE, saved.findViewById(R.id.nothingSavedYetInfoText).getVisibility());
        RecyclerView list = (RecyclerView) saved.findViewById(R.id.recyclerListSavedArticles);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Newer", title(list, 0));
        assertEquals("Older", title(list, 1));
    }

    /**
     * Saved rows and main-list rows use different title view ids, so this looks for the main id
     * first and falls back to the _save id when the row has none.
     */
    static String title(RecyclerView list, int position) throws InterruptedException {
        View row = Harness.row(list, position);
        TextView title = row.findViewById(R.id.recycler_row_textView_title);
        return (title != null ? title : (TextView) row.findViewById(R.id.recycler_row_textView_title_save)).getText().toString();
    }
}
