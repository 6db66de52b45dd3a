/*
 * Robolectric tests of what each row control and each menu or drawer entry starts, checked through
 * the intents the shadow application records. They cover opening a row in a custom tab, the
 * YouTube app or an outside app, the comments, share, save and delete buttons, the custom tab's
 * share action, the drawer and menu entries, the back button, and recreating the activities with
 * or without their kept state. Rows are found by title through Harness.row, and started() pops one
 * recorded intent at a time, so each assertion reads the intent from the click just before it.
 */
package com.dravolin.electric.electriccarsnews;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.graphics.drawable.BitmapDrawable;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RowActionsTest {

    static final String PLANT = "https://news.example.com/battery-plant";
    static final String PLANT_COMMENTS = "https://www.reddit.com/r/teslamotors/comments/tm1/new_battery_plant_op/";

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        Harness.serve(Harness.SAMPLE);
    }

    /**
     * Pops the next recorded activity intent, or returns null when nothing was started.
     */
    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Finds the row by title; if no row has that title, the loop runs off the list and throws.
     */
    View row(MainActivity activity, String title) throws InterruptedException {
        int position = 0;
        while (!activity.displayedArticles.get(position).getTitle().equals(title)) {
            position++;
        }
        return Harness.row((RecyclerView) activity.findViewById(R.id.recyclerListOnMainContent), position);
    }

    void assertTab(Intent intent, String url) {
        assertEquals(url, intent.getDataString());
        // The session extra is what marks the intent as a custom tab launch rather than a plain
        // view intent.
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    void assertChooser(Intent chooser, String text) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.chooser_dialog_title), chooser.getStringExtra(Intent.EXTRA_TITLE).toString());
        // The shared text is read from the intent wrapped inside the chooser.
        assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openingARowPicksTabYouTubeOrAnOutsideApp() throws Exception {
        MainActivity activity = Harness.launch(true, true).get();
        // An external article opens in a custom tab, and a youtube.com watch link goes to the
        // YouTube package.
        row(activity, "New battery plant opens in Texas").performClick();
        assertTab(started(), PLANT);
        row(activity, "Winter range test of five EVs").performClick();
        assertEquals("com.google.android.youtube", started().getPackage());

        // With activity checking on, a start whose intent no installed app resolves does not
        // happen. With no handlers at all, nothing starts and a toast is shown.
        shadowOf(app).checkActivities(true);
        View video = row(activity, "Electric pickup towing test");
        video.performClick();
        assertNull(started());
        assertEquals("No internet browser", ShadowToast.getTextOfLatestToast());
        Harness.handler("org.browser");
        // Once a browser is registered the youtu.be link opens as a view intent; once the YouTube
        // app is registered as well, it goes to that package.
        video.performClick();
        assertEquals("https://youtu.be/tow123", started().getDataString());
        Harness.handler("com.google.android.youtube");
        video.performClick();
        assertEquals("com.google.android.youtube", started().getPackage());

        // The discussion post opens its permalink as the data. Activity checking is switched off
        // again afterwards, so the later starts do not need handlers.
        row(activity, "Photo of my new car").performClick();
        assertEquals("https://www.reddit.com/r/teslamotors/comments/tm2/photo_of_my_new_car/", started().getDataString());
        shadowOf(app).checkActivities(false);

        new ReadLaterDbHelper(app).saveArticle(activity.displayedArticles.get(0));
        SavedItemsActivity saved = Robolectric.buildActivity(SavedItemsActivity.class).setup().get();
        // Rows on the saved screen open in a custom tab too.
        Harness.row((RecyclerView) saved.findViewById(R.id.recyclerListSavedArticles), 0).performClick();
        assertTab(started(), PLANT);
    }

    @Test
    public void commentsButtonOpensThePermalink() throws Exception {
        MainActivity activity = Harness.launch(true, true).get();
        // The comments button opens the post's permalink in a custom tab.
        row(activity, "New battery plant opens in Texas").findViewById(R.id.reddit_comments_button).performClick();
        assertTab(started(), PLANT_COMMENTS);
        // This row's comments button starts nothing and shows the no-browser toast.
        row(activity, "Tweet about the next launch").findViewById(R.id.reddit_comments_button).performClick();
        assertNull(started());
        assertEquals("No internet browser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareButtonOpensTheChooserWithTheLink() throws Exception {
        MainActivity activity = Harness.launch(true, false).get();
        row(activity, "New battery plant opens in Texas").findViewById(R.id.share_feeditem_link).performClick();
        assertChooser(started(), app.getString(R.string.share_link_pretext) + PLANT);
    }

    @Test
    public void saveButtonStoresTheArticleFirstOnTheSavedScreen() throws Exception {
        MainActivity activity = Harness.launch(true, false).get();
        // Two saves in a row; the one saved last must be first on the saved screen.
        row(activity, "Investor note 7").findViewById(R.id.saveForLater).performClick();
        row(activity, "New battery plant opens in Texas").findViewById(R.id.saveForLater).performClick();
        assertEquals("Article saved for later reading", ShadowToast.getTextOfLatestToast());
        SavedItemsActivity saved = Robolectric.buildActivity(SavedItemsActivity.class).setup().get();
        assertEquals("New battery plant opens in Texas",
                AppStartTest.title((RecyclerView) saved.findViewById(R.id.recyclerListSavedArticles), 0));
    }

    @Test
    public void deleteRemovesTheRowAndEverySaveOfItsLinkAndUpGoesBack() throws Exception {
        ReadLaterDbHelper db = new ReadLaterDbHelper(app);
        // "Twice" is saved twice with the same link, so the newest row at position 0 is one of
        // those copies.
        db.saveArticle(RulesTest.article("Kept", "https://k.example", 1));
        db.saveArticle(RulesTest.article("Twice", "https://t.example", 1));
        db.saveArticle(RulesTest.article("Twice", "https://t.example", 1));
        SavedItemsActivity saved = Robolectric.buildActivity(SavedItemsActivity.class).setup().get();
        RecyclerView list = (RecyclerView) saved.findViewById(R.id.recyclerListSavedArticles);
        // Deleting removes only the clicked row from the adapter, leaving 2 rows, but every
        // database row with that link, leaving only "Kept".
        Harness.row(list, 0).findViewById(R.id.deleteSavedItem).performClick();
        assertEquals("Article removed", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(1, db.getArticles().size());
        assertEquals("Kept", db.getArticles().get(0).getTitle());

        // The home (up) item finishes the activity.
        shadowOf(saved).clickMenuItem(android.R.id.home);
        assertTrue(saved.isFinishing());
    }

    @Test
    public void customTabShareActionSharesThePageUrl() throws Exception {
        MainActivity activity = Harness.launch(true, false).get();
        // The share action's custom tab intent carries the action button bundle, and that bundle
        // holds the PendingIntent the tab sends.
        Bundle button = activity.shareAction.intent.getBundleExtra(CustomTabsIntent.EXTRA_ACTION_BUTTON_BUNDLE);
        PendingIntent share = button.getParcelable(CustomTabsIntent.KEY_PENDING_INTENT);
        // The fill-in intent plays the tab's role by adding the page URL as data; the broadcast
        // reaches ShareBroadcastReceiver through the looper, hence the wait.
        share.send(app, 0, new Intent().setData(Uri.parse(PLANT)));
        Harness.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = started();
        assertChooser(chooser, app.getString(R.string.share_link_pretext) + PLANT);
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void drawerButtonsAndMenuAndBack() throws Exception {
        MainActivity activity = Harness.launch(true, false).get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.whole_drawer_layout);
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
        activity.findViewById(R.id.goToSavedArticles).performClick();
        assertEquals(SavedItemsActivity.class.getName(), started().getComponent().getClassName());

        // The splash entry shows a dialog that cannot be cancelled; only its positive button
        // closes it.
        navigation.getMenu().performIdentifierAction(R.id.splashScreenNavDrawer, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf((Dialog) dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.runUntil(() -> !dialog.isShowing());

        // Without a store app, other_apps shows the no_play_store toast and opens the developer
        // page as a web link.
        navigation.getMenu().performIdentifierAction(R.id.other_apps, 0);
        assertEquals(app.getString(R.string.no_play_store), ShadowToast.getTextOfLatestToast());
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleDeveloper", started().getDataString());
        navigation.getMenu().performIdentifierAction(R.id.about_author, 0);
        assertEquals("https://author.example/about/", started().getDataString());
        navigation.getMenu().performIdentifierAction(R.id.share_app, 0);
        // share_app shares the store details link built from this app's package name.
        assertChooser(started(), "http://play.google.com/store/apps/details?id=" + app.getPackageName());

        drawer.openDrawer(Gravity.START, false);
        // The first back press closes the open drawer and must not finish the activity; only the
        // second one does.
        activity.onBackPressed();
        // Robolectric draws no frames: computeScroll is what each frame's draw runs to slide it.
        Harness.runUntil(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(Gravity.START);
        });
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsRowsModeAndStockWithoutFetching() throws Exception {
        ActivityController<MainActivity> controller = Harness.launch(true, false);
        MainActivity before = controller.get();
        // After recreation the same list object is kept, the mode and the stock title stay, and no
        // request queue is made, so nothing is fetched again.
        MainActivity after = controller.recreate().get();
        assertSame(before.displayedArticles, after.displayedArticles);
        assertEquals(FeedJobsTest.LATEST_EXTERNAL, FeedJobsTest.links(after.displayedArticles));
        assertTrue(after.showLatest);
        assertNull(after.requestQueue);
        Toolbar toolbar = (Toolbar) after.findViewById(R.id.toolbar);
        assertEquals("TESLA Stock: 442.10 $", toolbar.getMenu().findItem(R.id.tslaStockPrice).getTitle().toString());

        // The saved screen is built with one row, and that row is then deleted from the database.
        new ReadLaterDbHelper(app).saveArticle(RulesTest.article("Kept", "https://k.example", 1));
        ActivityController<SavedItemsActivity> saved = Robolectric.buildActivity(SavedItemsActivity.class).setup();
        new ReadLaterDbHelper(app).deleteByArticleUrl("https://k.example");
        // Recreation must keep that one row instead of reading the database again.
        assertEquals(1, saved.recreate().get().savedItems.size());
    }

    @Test
    public void recreationAfterTheProcessEndedLoadsAgain() throws Exception {
        Harness.prefs("isFirstRun", false);
        Harness.prefs("isLatestNews", true);
        // Setting up with an empty Bundle stands for recreation after the process ended: there is
        // no kept state, so both screens load again, from the feeds and from the database.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        Harness.runUntil(() -> main.displayedArticles.size() == FeedJobsTest.LATEST_EXTERNAL.size());

        new ReadLaterDbHelper(app).saveArticle(RulesTest.article("Kept", "https://k.example", 1));
        SavedItemsActivity saved = Robolectric.buildActivity(SavedItemsActivity.class).setup(new Bundle()).get();
        assertEquals("Kept", saved.savedItems.get(0).getTitle());
    }

    @Test
    public void reboundRowsDropTheirEarlierImageRequest() throws Exception {
        SavedItemsActivity saved = Robolectric.buildActivity(SavedItemsActivity.class).setup().get();
        NewsArticle pictured = RulesTest.article("Pictured", PLANT, 1);
        pictured.setExternal(true);
        List<NewsArticle> rows = Arrays.asList(pictured, RulesTest.article("Chat", "https://c.example", 1));
        // Both adapters are tested with the same two rows: a pictured external row and a chat row
        // with no image.
        RecyclerView.Adapter[] adapters = {new FeedAdapter(saved, rows, saved.shareAction, null), new SavedAdapter(saved, rows, saved.shareAction)};
        int[] images = {R.id.recycler_row_imageView, R.id.recycler_row_imageView_save};
        String[] urls = {"https://img.stub.test/tm1-thumb.png", "https://img.stub.test/ev1-thumb.png"};
        for (int i = 0; i < adapters.length; i++) {
            // Each pass uses its own image URL, so a request left over from the first pass cannot
            // satisfy the second.
            pictured.setImageUrl(urls[i]);
            RecyclerView.ViewHolder recycled = adapters[i].onCreateViewHolder(saved.savedRecycler, 0);
            RecyclerView.ViewHolder other = adapters[i].onCreateViewHolder(saved.savedRecycler, 0);
            // The recycled holder is bound to the pictured row and then to the chat row at once,
            // while the other holder asks for the same picture.
            adapters[i].onBindViewHolder(recycled, 0);
            adapters[i].onBindViewHolder(recycled, 1);
            adapters[i].onBindViewHolder(other, 0);
            ImageView otherImage = other.itemView.findViewById(images[i]);
            Harness.runUntil(() -> ((BitmapDrawable) otherImage.getDrawable()).getBitmap() != null);
            // Once the other holder's picture has arrived, the recycled holder must still show
            // chat_image, so its first request was dropped when it was bound again.
            assertEquals(R.drawable.chat_image, FeedJobsTest.resource((ImageView) recycled.itemView.findViewById(images[i])));
        }
    }
}
