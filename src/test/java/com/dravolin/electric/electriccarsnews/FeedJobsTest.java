/*
 * Robolectric tests of how MainActivity loads, merges and shows the feeds that the stub server
 * serves from the sample file. They cover latest and hot modes, the stock price on the menu, the
 * drawer radios, the discussions switch, the more button, a failing feed, overlapping reloads and
 * the contents of each row. Most tests start through Harness.launch, which writes the stored mode
 * and the discussions flag and then waits for the list and the stock price. Results are compared
 * as lower-cased link lists, so both order and membership are checked.
 */
package com.dravolin.electric.electriccarsnews;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubserver.FeedServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    /** The sample's external posts of the first "new" pages, newest first, one robotaxi link. */
    static final List<String> LATEST_EXTERNAL = Arrays.asList("https://news.example.com/battery-plant",
            "https://news.example.com/robotaxi", "https://youtu.be/tow123", "https://www.youtube.com/watch?v=range5",
            "https://cars.example.org/charging", "https://finance.example.com/note-7", "https://finance.example.com/note-6",
            "https://finance.example.com/note-5", "https://finance.example.com/note-4", "https://finance.example.com/note-3");

    @Before
    public void serve() throws Exception {
        Harness.serve(Harness.SAMPLE);
    }

    /**
     * Lower-casing lets links be compared with the expected lists no matter how the feed
     * capitalises them.
     */
    static List<String> links(List<NewsArticle> articles) {
        List<String> links = new ArrayList<>();
        for (NewsArticle article : articles) {
            links.add(article.getLinkUrl().toLowerCase());
        }
        return links;
    }

    @Test
    public void launchListsMergedFeedsInTheStoredMode() throws Exception {
        // Latest mode with discussions off must show exactly the ten external links, in this
        // order, with the loading dots hidden once the load ends.
        MainActivity latest = Harness.launch(true, false).get();
        assertEquals(LATEST_EXTERNAL, links(latest.displayedArticles));
        assertEquals(View.GONE, latest.loadingDots.getVisibility());
        // The fifth row is the charging article, so this also checks that each row keeps its
        // title, not just its link.
        assertEquals("Charging network & prices compared", latest.displayedArticles.get(4).getTitle());

        // Hot mode must show a different set: note-1 is in it and note-7 is not, the image link
        // never appears, and there are ten distinct links.
        MainActivity hot = Harness.launch(false, false).get();
        List<String> hotLinks = links(hot.displayedArticles);
        assertTrue(hotLinks.contains("https://finance.example.com/note-1"));
        assertFalse(hotLinks.contains("https://finance.example.com/note-7"));
        assertFalse(hotLinks.contains("https://i.imgur.com/abc123.jpg"));
        assertEquals(10, new HashSet<>(hotLinks).size());
    }

    @Test
    public void stockPriceShowsOnTheMenuAndBothMenuItemsReload() throws Exception {
        MainActivity activity = Harness.launch(true, false).get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The stock item's title is built from the fetched price as "TESLA Stock: <price> $".
        assertEquals("TESLA Stock: 442.10 $", toolbar.getMenu().findItem(R.id.tslaStockPrice).getTitle().toString());

        // The reload item and the stock price item must both trigger a reload. The list is emptied
        // at once, then rebuilt to the same ten links once the dots are hidden again.
        for (int item : new int[]{R.id.reloadOnMenuBar, R.id.tslaStockPrice}) {
            toolbar.getMenu().performIdentifierAction(item, 0);
            assertTrue(activity.displayedArticles.isEmpty());
            Harness.runUntil(() -> activity.loadingDots.getVisibility() == View.GONE);
            assertEquals(LATEST_EXTERNAL, links(activity.displayedArticles));
        }
    }

    @Test
    public void drawerRadioReloadsInThatModeAndIsRemembered() throws Exception {
        MainActivity activity = Harness.launch(true, false).get();
        // Clicking the hot radio reloads at once in hot mode; note-1 shows up only in hot mode.
        activity.findViewById(R.id.hotNewsNavDrawer).performClick();
        Harness.runUntil(() -> activity.loadingDots.getVisibility() == View.GONE);
        assertTrue(links(activity.displayedArticles).contains("https://finance.example.com/note-1"));

        // A new activity, built without launch so the preferences are not overwritten, must read
        // the mode the radio stored.
        MainActivity next = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((RadioButton) next.findViewById(R.id.hotNewsNavDrawer)).isChecked());
        assertFalse(next.showLatest);
    }

    @Test
    public void discussionSwitchSwapsTheListWithoutFetchingAndIsRemembered() throws Exception {
        MainActivity activity = Harness.launch(true, false).get();
        Switch discussions = (Switch) activity.findViewById(R.id.showRedditDiscussionSwitch);
        // Turning the switch on must swap the list without a fetch: a toast, no loading dots, and
        // 14 rows that include the discussion post.
        discussions.setChecked(true);
        assertEquals("Reddit Discussions are on", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.loadingDots.getVisibility());
        assertEquals(14, activity.displayedArticles.size());
        assertTrue(links(activity.displayedArticles).contains("https://www.reddit.com/r/teslamotors/comments/tm2/photo_of_my_new_car/"));
        // Turning it off again leaves 11 rows, the same size articlesWithoutDiscussions is
        // expected to have after the reloads below.
        discussions.setChecked(false);
        assertEquals(11, activity.displayedArticles.size());
        assertFalse(links(activity.displayedArticles).contains("https://www.reddit.com/r/teslamotors/comments/tm2/photo_of_my_new_car/"));

        // launch writes shouldShowRedditDiscussions as false, so the switch starts unchecked.
        // Writing true and building without launch checks that the switch follows the stored
        // value.
        MainActivity next = Harness.launch(true, false).get();
        assertFalse(((Switch) next.findViewById(R.id.showRedditDiscussionSwitch)).isChecked());
        Harness.prefs("shouldShowRedditDiscussions", true);
        next = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((Switch) next.findViewById(R.id.showRedditDiscussionSwitch)).isChecked());
    }

    @Test
    public void moreButtonAppendsTheNextPageOfFeedsThatHaveOne() throws Exception {
        MainActivity activity = Harness.launch(true, false).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerListOnMainContent);
        // The more button shows only on the last row.
        assertEquals(View.GONE, Harness.row(list, 0).findViewById(R.id.showMoreButton).getVisibility());
        View last = Harness.row(list, activity.displayedArticles.size() - 1).findViewById(R.id.showMoreButton);
        assertEquals(View.VISIBLE, last.getVisibility());
        last.performClick();
        assertEquals("Loading more news...", ShadowToast.getTextOfLatestToast());
        // There are two waits: one for the appended rows, then one for the dots to hide, so the
        // comparison runs only after every paged feed has answered.
        Harness.runUntil(() -> activity.displayedArticles.size() > LATEST_EXTERNAL.size());
        Harness.runUntil(() -> activity.loadingDots.getVisibility() == View.GONE);
        List<String> more = new ArrayList<>(LATEST_EXTERNAL);
        // Only note-2 and note-1 are appended, after the first page in their order; feeds with no
        // next page add nothing.
        more.addAll(Arrays.asList("https://finance.example.com/note-2", "https://finance.example.com/note-1"));
        assertEquals(more, links(activity.displayedArticles));
    }

    @Test
    public void failingLastFeedStillMergesTheOthersAndRefreshOrReloadBringsTheListBack() throws Exception {
        // One network thread answers in order, so the last feed, which fails here, answers last.
        RequestQueue inOrder = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 1);
        inOrder.start();
        // Reflection puts the single-thread queue in place of ImageRequestManager's private queue,
        // so the app's feed requests go through it.
        Field queue = ImageRequestManager.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        queue.set(ImageRequestManager.getInstance(), inOrder);
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(Harness.SAMPLE)), StandardCharsets.UTF_8));
        // Removing this subreddit from a copy of the sample makes its feed fail on the server, so
        // the youtu.be link drops out of the expected merged list.
        data.getJSONObject("subreddits").remove("ElectricCarsVideos");
        File broken = File.createTempFile("feeds", ".json");
        Files.write(broken.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        FeedServer.load(broken.getPath());
        // The preferences are written by hand instead of through launch, because launch waits for
        // a finished load and the stock price, and this test waits for the refresh button.
        Harness.prefs("isFirstRun", false);
        Harness.prefs("isLatestNews", true);
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        // The other feeds are still merged and shown, and the refresh button and the no-internet
        // text are visible.
        Harness.runUntil(() -> activity.refreshButton.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.noInternetText.getVisibility());
        List<String> others = new ArrayList<>(LATEST_EXTERNAL);
        others.remove("https://youtu.be/tow123");
        assertEquals(others, links(activity.displayedArticles));

        FeedServer.load(Harness.SAMPLE);
        // With the full sample served again, refresh must hide the no-internet text at once and
        // bring back all ten links with the list visible.
        activity.refreshButton.performClick();
        assertEquals(View.GONE, activity.noInternetText.getVisibility());
        Harness.runUntil(() -> activity.displayedArticles.size() == LATEST_EXTERNAL.size());
        View list = activity.findViewById(R.id.recyclerListOnMainContent);
        assertEquals(View.VISIBLE, list.getVisibility());

        // The same failure reached through the menu reload must hide the list; a second reload
        // with the full sample must show it again.
        FeedServer.load(broken.getPath());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.reloadOnMenuBar, 0);
        Harness.runUntil(() -> list.getVisibility() != View.VISIBLE);
        FeedServer.load(Harness.SAMPLE);
        toolbar.getMenu().performIdentifierAction(R.id.reloadOnMenuBar, 0);
        Harness.runUntil(() -> activity.displayedArticles.size() == LATEST_EXTERNAL.size());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void reloadWhileLoadingDropsTheEarlierBatch() throws Exception {
        MainActivity activity = Harness.launch(true, false).get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Two reloads back to back put two batches of requests in flight together.
        toolbar.getMenu().performIdentifierAction(R.id.reloadOnMenuBar, 0);
        toolbar.getMenu().performIdentifierAction(R.id.reloadOnMenuBar, 0);
        // No single view state marks both batches as finished, so the test runs the looper for a
        // fixed 1.5 s instead.
        long settled = System.currentTimeMillis() + 1500;
        Harness.runUntil(() -> System.currentTimeMillis() > settled);
        // Only one batch may be kept: the ten links once, not twice, and 11 articles without
        // discussions.
        assertEquals(LATEST_EXTERNAL, links(activity.displayedArticles));
        assertEquals(11, activity.articlesWithoutDiscussions.size());
    }

    @Test
    public void rowsShowThePostAndItsImage() throws Exception {
        // Discussions are on here, so the self post with no external link is among the rows.
        MainActivity activity = Harness.launch(true, true).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerListOnMainContent);
        View row = Harness.row(list, 0);
        assertEquals("New battery plant opens in Texas", text(row, R.id.recycler_row_textView_title));
        // The comment count is shown in brackets on the comments button.
        assertEquals("(42)", text(row, R.id.reddit_comments_button));
        assertEquals("Source: https://news.example.com/battery-plant", text(row, R.id.urlTextView));
        // Rows that are not videos hide the video label with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.isYtVideoTextView).getVisibility());
        ImageView image = row.findViewById(R.id.recycler_row_imageView);
        // The image counts as loaded once the ImageView holds a BitmapDrawable with a bitmap.
        Harness.runUntil(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);

        int video = links(activity.displayedArticles).indexOf("https://www.youtube.com/watch?v=range5");
        assertEquals(View.VISIBLE, Harness.row(list, video).findViewById(R.id.isYtVideoTextView).getVisibility());
        // The loop runs off the end of the list and throws if no row has this title.
        int self = 0;
        while (!activity.displayedArticles.get(self).getTitle().equals("Which EV should I buy?")) {
            self++;
        }
        View selfRow = Harness.row(list, self);
        assertEquals("Looking at a used car for a daily commute.", text(selfRow, R.id.recycler_row_textView_subtitle));
        // A self post shows the chat_image resource instead of a downloaded image.
        assertEquals(R.drawable.chat_image, resource((ImageView) selfRow.findViewById(R.id.recycler_row_imageView)));
        ImageView failed = Harness.row(list, links(activity.displayedArticles).indexOf("https://cars.example.org/charging"))
                .findViewById(R.id.recycler_row_imageView);
        // The charging article's image request fails on the stub server, so the row must end up
        // showing error_image.
        Harness.runUntil(() -> resource(failed) == R.drawable.error_image);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id a bitmap drawable was created from, or 0 when the view holds no
     * bitmap drawable.
     */
    static int resource(ImageView image) {
        boolean bitmap = image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
        return bitmap ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0;
    }
}
