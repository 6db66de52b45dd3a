/*
 * Fetches several Reddit listing feeds in one batch, turns each post into a NewsArticle and shows
 * the merged result in a RecyclerView that can page further, while a separate request puts a
 * stock's last closing price into the options menu title. loadNews drives everything: it picks the
 * latest or hot feed list and sends one Volley request per feed plus the stock request. The
 * response that completes the batch sorts or shuffles it, drops repeated links and appends it to
 * displayedArticles, the list the adapter shares. parseArticles also fills two running lists, with
 * and without Reddit discussion posts, so the drawer switch can swap the shown set without a new
 * fetch. Settings live in the "testpref" preferences, and on rotation the previous instance itself
 * is retained and its lists and paging tokens are copied over.
 */
package com.dravolin.electric.electriccarsnews;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ShareCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tajchert.sample.DotsTextView;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnShowMoreListener {

    /**
     * Assigned by loadShowRedditDiscussions, loadShowLatest and showFirstRunDisclaimer; loadNews
     * and the switch listener write through it, so one of those must run first, as onCreate
     * arranges.
     */
    SharedPreferences prefs;
    boolean firstRun;
    public CustomTabsIntent shareAction;

    RequestQueue requestQueue;
    ImageRequestManager requestProvider;
    private Toolbar toolbar;
    DotsTextView loadingDots;
    Button refreshButton;
    TextView noInternetText;
    /**
     * Count of feed responses in the current batch, failures included; loadNews resets it to 0 and
     * the listeners compare it to currentFeeds.size() to find the last response.
     */
    public int finishedRequests = 0;
    MenuItem stockMenuItem;
    Menu optionsMenu;
    /**
     * Set false in onPause and set true in onBackPressed when no ad is ready.
     */
    public boolean activityVisible = true;
    private InterstitialAd interstitialAd;
    /**
     * Set when onResume shows an interstitial; onBackPressed then skips showing one.
     */
    public boolean adDisplayed = false;

    /**
     * The very list handed to FeedAdapter, so once onCreate has built the adapter it is only
     * changed in place with clear and addAll, never reassigned.
     */
    List<NewsArticle> displayedArticles = new ArrayList<>();
    /**
     * Every article parsed since the last replacing load: this list holds external links only, the
     * next one all posts. Both are kept whatever the switch says, so either set can be shown at
     * once.
     */
    List <NewsArticle> articlesWithoutDiscussions = new ArrayList<>();
    List <NewsArticle> articlesWithDiscussions = new ArrayList<>();
    /**
     * Either latestFeeds or hotFeeds, or during paging a filtered list of the same FeedSource
     * objects, so tokens written through it land in the source lists too.
     */
    List <FeedSource> currentFeeds;
    /**
     * Stays at this default until a stock response arrives; it is restored from the bundle on
     * rotation.
     */
    String stockPriceText = "TESLA Stock: UNAVAILABLE";
    boolean showLatest;
    private FeedAdapter newsAdapter;
    private RecyclerView recyclerView;
    private boolean showRedditDiscussions;

    /**
     * New-post listings of six subreddits; each limit sets how many posts one page brings.
     */
    List<FeedSource> latestFeeds = new ArrayList<>(Arrays.asList(
            new FeedSource("https://www.reddit.com/r/teslamotors/new/.json?limit=45"),
            new FeedSource("https://www.reddit.com/r/electricvehicles/new/.json?limit=45"),
            new FeedSource("https://www.reddit.com/r/elonmusk/new/.json?limit=10"),
            new FeedSource("https://www.reddit.com/r/SelfDrivingCars/new/.json?limit=10"),
            new FeedSource("https://www.reddit.com/r/teslainvestorsclub/new/.json?limit=5"),
            new FeedSource("https://www.reddit.com/r/ElectricCarsVideos/new/.json?limit=25")));

    /**
     * The same six subreddits in their default listing order, used when showLatest is false.
     */
    List<FeedSource> hotFeeds = new ArrayList<>(Arrays.asList(
            new FeedSource("https://www.reddit.com/r/teslamotors/.json?limit=35"),
            new FeedSource("https://www.reddit.com/r/electricvehicles/.json?limit=35"),
            new FeedSource("https://www.reddit.com/r/elonmusk/.json?limit=10"),
            new FeedSource("https://www.reddit.com/r/SelfDrivingCars/.json?limit=10"),
            new FeedSource("https://www.reddit.com/r/teslainvestorsclub/.json?limit=5"),
            new FeedSource("https://www.reddit.com/r/ElectricCarsVideos/.json?limit=25")));

    /**
     * One listing URL with its paging tokens. An empty afterToken asks for the first page, and the
     * text "null" marks a feed with no further page.
     */
    public class FeedSource{
        String url;
        String afterToken;
        String beforeToken;
        public FeedSource(String newUrl){
            url = newUrl;
            afterToken = "";
            beforeToken = "";
        }

    }

    /**
     * Reads one listing response for the feed at feedNumber in currentFeeds. It stores that feed's
     * paging tokens, builds a NewsArticle for each child post and appends the results to both
     * running lists. It then returns either all posts or only external ones, as
     * showRedditDiscussions says. A missing required field throws JSONException, which the caller
     * shows as a load failure; the running lists are only extended after the whole loop succeeds.
     */
    private List<NewsArticle> parseArticles(JSONObject response, int feedNumber) throws JSONException {
        List<NewsArticle> allArticles = new ArrayList<>();
        List<NewsArticle> externalArticles = new ArrayList<>();
        // A JSON null in the paging fields comes back from getString as the text "null", which is
        // the value the paging filter in loadNews checks for.
        JSONObject objectData = response.getJSONObject("data");

        //prepare paging tokens to paginate
        currentFeeds.get(feedNumber).afterToken = objectData.getString("after");
        currentFeeds.get(feedNumber).beforeToken = objectData.getString("before");

        //get to the articles themselves
        JSONArray children = objectData.getJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.getJSONObject(i);
            JSONObject articleData = child.getJSONObject("data");
            String articleLinkUrl = articleData.getString("url");

            String articleImageUrl;
            // Prefers the second listed resolution of the first preview image. Any missing key or
            // too-short array lands in the catch, and the post's thumbnail field is used instead;
            // that field must itself exist.
            try {
                articleImageUrl = articleData.getJSONObject("preview")
                        .getJSONArray("images").getJSONObject(0)
                        .getJSONArray("resolutions").getJSONObject(1).getString("url");
            } catch (Exception e) {
                articleImageUrl = articleData.getString("thumbnail");
            }
            NewsArticle tempArticle = new NewsArticle();

            tempArticle.setImageUrl(articleImageUrl);
            tempArticle.setSelfText(articleData.getString("selftext"));
            tempArticle.setTitle(articleData.getString("title"));
            tempArticle.setPermalink("https://www.reddit.com" + articleData.getString("permalink"));
            tempArticle.setCreatedUtc(Float.parseFloat(articleData.getString("created_utc")));
            tempArticle.setCommentCount(articleData.getString("num_comments"));
            // Links containing any of these substrings open the Reddit thread (the permalink)
            // instead and stay non-external; every other link is external and is what the
            // discussions-off view shows.
            if(     articleLinkUrl.contains(".redd")||
                    articleLinkUrl.contains("ibb.co")||
                    articleLinkUrl.contains("imgur")||
                    articleLinkUrl.contains("twimg")||
                    articleLinkUrl.contains(".imgflip")||
                    articleLinkUrl.contains("giphy.")||
                    articleLinkUrl.contains("twitter")||
                    articleLinkUrl.contains("disquscdn")){
                tempArticle.setLinkUrl(tempArticle.getPermalink());
            }
            else {
                tempArticle.setExternal(true);
                tempArticle.setLinkUrl(articleLinkUrl);
                // External links with a YouTube host substring are also flagged as video.
                if (articleLinkUrl.contains("youtube.") || articleLinkUrl.contains("youtu.be")){
                    tempArticle.setVideo(true);
                }
            }
            if (tempArticle.isExternal()){
                externalArticles.add(tempArticle);
            }
            allArticles.add(tempArticle);
        }
        // Both running lists grow on every parse, whatever the switch says, so toggling it later
        // only copies one of them into displayedArticles.
        this.articlesWithoutDiscussions.addAll(externalArticles);
        this.articlesWithDiscussions.addAll(allArticles);

        if (showRedditDiscussions) {
            return allArticles;
        } else
            return externalArticles;
    }

    private boolean loadShowRedditDiscussions() {
        // Also assigns prefs; discussion posts are hidden by default.
        prefs = getSharedPreferences("testpref", MODE_PRIVATE);
        return prefs.getBoolean("shouldShowRedditDiscussions", false);
    }

    /**
     * Builds the Custom Tabs intent the adapter uses to open articles: a toolbar in the primary
     * colour, the page title shown, and a SHARE button that fires a broadcast to
     * ShareBroadcastReceiver.
     */
    private void setupShareAction() {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.share_mtrl);
        Intent actionIntent = new Intent(this, ShareBroadcastReceiver.class);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(this, 0, actionIntent, 0);

        // Set action button intent
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(this.getResources().getColor(R.color.colorPrimary));
        builder.setShowTitle(true);
        builder.setActionButton(icon, "SHARE", pendingIntent);
        shareAction = builder.build();
    }

    /**
     * Drops an article whose link equals, ignoring case, the link of the article just before it in
     * the input, so only neighbouring repeats go; the first article is always kept. Example: links
     * A, a, B, A give A, B, A, because the final A follows B.
     */
    public List <NewsArticle> removeDuplicateLinks(List<NewsArticle> articlesDirty){
        List <NewsArticle> noDuplicates = new ArrayList<>();
        if (articlesDirty.isEmpty()) {
            return noDuplicates;
        }
        noDuplicates.add(articlesDirty.get(0));

        for (int i = 1; i < articlesDirty.size(); i++) {
            if (!articlesDirty.get(i -1).getLinkUrl().equalsIgnoreCase(articlesDirty.get(i).getLinkUrl()))
                noDuplicates.add(articlesDirty.get(i));
        }

        return noDuplicates;
    }
    /**
     * Starts one batch. It cancels feed requests still out, shows the loading dots and picks the
     * feed list. Then it either clears everything and resets tokens (replaceDisplayedNews), or
     * keeps the shown articles and pages on only the feeds that have more. It sends the stock
     * request and one tagged request per feed, and results are merged when the last feed answers.
     * It writes through prefs, so a preference loader must have run first.
     */
    public void loadNews(final boolean latest, final boolean replaceDisplayedNews) { //replaceDisplayedNews clears the shown news, otherwise more news is appended

        requestProvider = ImageRequestManager.getInstance();
        requestQueue = requestProvider.getRequestQueue();
        // Feed requests of an earlier batch that are still out are dropped, so their responses
        // neither count toward this batch nor index its feed list.
        requestQueue.cancelAll(this);

        loadingDots.setVisibility(View.VISIBLE);
        loadingDots.start();
        noInternetText.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);

        //set up the right feed
        if (latest) {
            // currentFeeds now aliases one of the two source lists, so the token reset below
            // changes them directly.
            currentFeeds = latestFeeds;
        } else {
            currentFeeds = hotFeeds;
        }

        if (replaceDisplayedNews){ //flush current stuff
            displayedArticles.clear();
            articlesWithoutDiscussions.clear();
            articlesWithDiscussions.clear();
            if (recyclerView != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
                // A failed load hid the list; Reload and the drawer's radios bring it back too.
                recyclerView.setVisibility(View.VISIBLE);
            }
            // Empty tokens make the next request start at each feed's first page.
            for (FeedSource currentFeed : currentFeeds) {
                currentFeed.afterToken = "";
                currentFeed.beforeToken = "";
            }
        } else { //keep current stuff, filter out feeds without further pages
            List <FeedSource> filtered = new ArrayList<>();
            for (FeedSource currentFeed : currentFeeds){
                // Case-insensitive match on the text "null" stored by parseArticles; a feed still
                // at its initial empty token passes and asks for its first page.
                if(!currentFeed.afterToken.equalsIgnoreCase("null")){
                    filtered.add(currentFeed);
                }
            }
            // From here feed indices refer to this filtered list; parseArticles indexes the same
            // list, so response i updates the token of the feed that request i used.
            currentFeeds = filtered;
            // With no feed left to ask, no response would hide the dots.
            if (currentFeeds.isEmpty()) {
                loadingDots.stop();
                loadingDots.setVisibility(View.GONE);
            }
        }

        //stock price
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Method.GET, "https://www.alphavantage.co/query?function=TIME_SERIES_DAILY_ADJUSTED&symbol=TSLA&outputsize=compact&apikey=YOUR_ALPHAVANTAGE_API_KEY", null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject stockInfoObject = response.getJSONObject("Meta Data");
                            // The first ten characters of the last-refreshed value serve as the
                            // key of that day in the daily series.
                            String stockDate = stockInfoObject.getString("3. Last Refreshed").substring(0, 10);
                            JSONObject dailySeries = response.getJSONObject("Time Series (Daily)");
                            JSONObject priceByDay = dailySeries.getJSONObject(stockDate);
                            String closingPrice = priceByDay.getString("4. close");
                            // Only the first six characters of the closing price are shown, e.g.
                            // "245.1200" becomes "245.12". invalidateOptionsMenu then makes
                            // onPrepareOptionsMenu put the new text on the menu item.
                            stockPriceText = "TESLA Stock: " + closingPrice.substring(0, 6) + " $";
                            invalidateOptionsMenu();
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

                    // A failed stock request changes nothing, so the menu keeps its last text.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        //Articles
        final List<NewsArticle> newArticles = Collections.synchronizedList(new ArrayList<NewsArticle>());
        // Reset for each batch; an earlier batch's listeners would also bump this, which is why
        // cancelAll runs at the top.
        finishedRequests = 0;
        List<JsonObjectRequest> jsonObjectRequests = new ArrayList<>();
        for (int i = 0; i < currentFeeds.size(); i++) {
            final int finalI = i;

            // A failed request comes here too, as a page without data, so every request of the
            // batch is counted and the last one merges, whether it succeeded or not.
            final Response.Listener<JSONObject> feedListener = new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Volley delivers responses on the main thread, so this counter and
                            // the article lists are only touched from that thread.
                            finishedRequests++;

                            // The dots go as soon as the last response of the batch arrives,
                            // before it is parsed.
                            if (finishedRequests == currentFeeds.size() && loadingDots.getVisibility() == View.VISIBLE) {
                                loadingDots.stop();
                                loadingDots.setVisibility(View.GONE);
                            }

                            try {
                                final List<NewsArticle> newerArticles = parseArticles(response, finalI);
                                newArticles.addAll(newerArticles);
                            } catch (JSONException e) {
                                // A response without the expected data, including the empty object
                                // a failed request sends, shows the no-connection text and the
                                // Reload button and hides the list. The count already advanced, so
                                // the batch still completes.
                                e.printStackTrace();
                                noInternetText.setVisibility(View.VISIBLE);
                                refreshButton.setVisibility(View.VISIBLE);
                                loadingDots.setVisibility(View.INVISIBLE);
                                recyclerView.setVisibility(View.INVISIBLE);
                            }
                            // Only the response that completes the batch merges, whatever order
                            // the feeds answered in. Example: with four feeds left after
                            // filtering, the fourth response to arrive does it.
                            if (finishedRequests == currentFeeds.size()) {
                                if (latest){
                                    // Latest mode orders by creation time, newest first (see
                                    // NewsArticle.compareTo), and sorts the running lists too so
                                    // the switch shows them in the same order. Hot mode only
                                    // shuffles this batch, mixing the subreddits.
                                    Collections.sort(newArticles);
                                    Collections.sort(articlesWithoutDiscussions);
                                    Collections.sort(articlesWithDiscussions);
                                } else {
                                    Collections.shuffle(newArticles);
                                }

                                // Duplicates are removed within this batch alone and the result is
                                // appended after what is already shown, so paging never reorders
                                // earlier items.
                                List <NewsArticle> noDuplicates = removeDuplicateLinks(newArticles);
                                displayedArticles.addAll(noDuplicates);
                                newsAdapter.notifyDataSetChanged();



                                // A replacing load jumps back to the top; a paging load leaves the
                                // scroll position where it was.
                                if (replaceDisplayedNews) {
                                    recyclerView.scrollToPosition(0);
                                }

                            }
                        }
                    };

            // Request i must match feed i, since feedListener passes finalI to parseArticles. The
            // after parameter picks the page: empty on a first load, the stored token when paging.
            jsonObjectRequests.add(i, new JsonObjectRequest(Method.GET, currentFeeds.get(i).url + "&after=" + currentFeeds.get(i).afterToken, null,
                    feedListener, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // Counted, shown and merged by feedListener, like a page that fails to parse.
                    feedListener.onResponse(new JSONObject());
                }
            }
            ));
        }

            // The chosen mode is kept for onShowMore and Reload and saved as "isLatestNews" for
            // loadShowLatest on the next start.
            showLatest = latest;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isLatestNews", latest);
            editor.apply();
            editor.commit();

            // Only the feed requests get this activity as their tag, so the next cancelAll(this)
            // drops them but not the stock request.
            requestQueue.add(jsObjRequest);
            for (JsonObjectRequest request : jsonObjectRequests) {
                request.setTag(this);
                requestQueue.add(request);

        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.splashScreenNavDrawer) {
            // Create the object of
            // AlertDialog Builder class
            AlertDialog.Builder builder
                    = new AlertDialog.Builder(this);

            // Disclaimer dialog that only closes with its OK button
            builder.setTitle(getString(R.string.disclaimer));

            builder.setMessage(getString(R.string.app_disclaimer));

            builder.setCancelable(false);

            builder
                    .setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                    // When the user clicks OK

                                    di.cancel();
                                }
                            });



            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        else if (id == R.id.other_apps) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://search?q=pub:ExampleDeveloper"));

            // resolveActivity returns null when no app handles the market scheme, so the web store
            // page opens instead.
            if (intent.resolveActivity(getPackageManager()) != null)
                startActivity(intent);
            else {
                Toast.makeText(this, R.string.no_play_store, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper")));
            }
        }
        else if (id == R.id.about_author) {
            Intent aboutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://author.example/about/"));
            startActivity(aboutIntent);
        }
        else if (id == R.id.share_app) {
            // The link is built from the package name, so it follows the installed app id.
            String playStoreIntentString = "http://play.google.com/store/apps/details?id=" + this.getPackageName();
            ShareCompat.IntentBuilder.from(this)
                    .setType("text/plain")
                    .setChooserTitle(R.string.chooser_dialog_title)
                    .setText(playStoreIntentString)
                    .startChooser();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById (R.id.whole_drawer_layout);
        drawer.closeDrawer(Gravity.START);

        return true;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The whole activity is kept across a configuration change; the next onCreate copies its
        // lists, feeds and flags from it.
        return this;

    }



    public boolean randomChance() {
        // True about half the time; it gates the interstitial in onResume.
        return Math.random() < 0.5;
    }

    public boolean loadShowLatest() {
        prefs = getSharedPreferences("testpref", MODE_PRIVATE);
        return prefs.getBoolean("isLatestNews", false);
    }

    public void showFirstRunDisclaimer() {
        // Shows the disclaimer only while "isFirstRun" is absent or true, and writes false on
        // every call, so later starts skip it.
        prefs = getSharedPreferences("testpref", MODE_PRIVATE);
        firstRun = prefs.getBoolean("isFirstRun", true);

        // If the activity has never started before...
        if (firstRun) {
            // Create the object of
            // AlertDialog Builder class
            AlertDialog.Builder builder
                    = new AlertDialog.Builder(this);

            // Disclaimer dialog that only closes with its OK button
            builder.setTitle(getString(R.string.disclaimer));

            builder.setMessage(getString(R.string.app_disclaimer));

            builder.setCancelable(false);

            builder
                    .setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                    // When the user clicks OK

                                    di.cancel();
                                }
                            });



            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isFirstRun", false);
        editor.apply();
    }

    @Override
    public void onShowMore() {

        Toast.makeText(this, "Loading more news...", Toast.LENGTH_SHORT).show();
        loadNews(showLatest, false);
    }

    @Override
    public void onBackPressed() {
        // A back press first closes an open drawer. Otherwise a loaded interstitial is shown
        // unless onResume already showed one, and the activity still goes back either way.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.whole_drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            if (interstitialAd.isLoaded()) {
                if (!adDisplayed) {
                    interstitialAd.show();
                }
            }else {
                activityVisible = true;
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.whole_drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Initiate header view references
        final View headerView = navigationView.getHeaderView(0);

        final RadioButton latestRadio = (RadioButton) headerView.findViewById(R.id.latestNewsNavDrawer);
        final RadioButton hotRadio = (RadioButton) headerView.findViewById(R.id.hotNewsNavDrawer);
        Switch loadDiscussionsSwitch = (Switch) headerView.findViewById(R.id.showRedditDiscussionSwitch);
        // Read before the switch gets its listener, so the setChecked below fires no toast and
        // rebuilds nothing.
        showRedditDiscussions = loadShowRedditDiscussions();
        loadDiscussionsSwitch.setChecked(showRedditDiscussions);
        Button goToSavedArticlesButton = (Button) headerView.findViewById(R.id.goToSavedArticles);

        goToSavedArticlesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SavedItemsActivity.class);
                startActivity(intent);
                drawer.closeDrawer(Gravity.START);
            }
        });
        // Each radio replaces the shown news with its mode; at start their checked state only
        // mirrors the saved preference.
        latestRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNews(true, true);
                drawer.closeDrawer(Gravity.START);
            }
        });
        hotRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNews(false, true);
                drawer.closeDrawer(Gravity.START);
            }
        });

        showLatest = loadShowLatest();

        if (showLatest) {
            latestRadio.setChecked(true);
        } else {
            hotRadio.setChecked(true);
        }

        noInternetText = (TextView) findViewById(R.id.noInternetTextView);
        refreshButton = (Button) findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the current mode from scratch and shows the list that a failed load hid.
                loadNews(showLatest, true);
                recyclerView.setVisibility(View.VISIBLE);
            }
        });

        loadingDots = (DotsTextView) findViewById(R.id.dotsMainScreen);
        // A fresh start fetches, and so does a recreation with no earlier instance kept, as after
        // the process was ended. On rotation, the lists and paging state come from the earlier
        // instance and the stock text from the bundle, so nothing is fetched again.
        if (savedInstanceState == null || getLastCustomNonConfigurationInstance() == null) {


            loadingDots.setVisibility(View.VISIBLE);
            loadingDots.start();
            // A non-replacing first load leaves recyclerView, still null here, untouched.
            // Responses arrive later on the main thread, after the adapter below exists.
            loadNews(showLatest, false);
            invalidateOptionsMenu();
        } else {

            // Restore the state kept across the configuration change
            MainActivity previousState = (MainActivity) getLastCustomNonConfigurationInstance();

            if (previousState != null) {


                // The retained lists replace the new empty ones before the adapter is built on
                // displayedArticles.
                displayedArticles = previousState.displayedArticles;
                articlesWithDiscussions = previousState.articlesWithDiscussions;
                articlesWithoutDiscussions = previousState.articlesWithoutDiscussions;
                showLatest = previousState.showLatest;
                showRedditDiscussions = previousState.showRedditDiscussions;
                latestFeeds = previousState.latestFeeds;
                hotFeeds = previousState.hotFeeds;
                // currentFeeds may be a filtered list, but it holds the same FeedSource objects as
                // the source lists copied above.
                currentFeeds = previousState.currentFeeds;


            }

            loadingDots.stop();
            loadingDots.setVisibility(View.GONE);

            // Reads back the text that onSaveInstanceState stored; savedInstanceState is non-null
            // on this branch.
            stockPriceText = savedInstanceState.getString("tslaStockPrice");

        }

        setupShareAction();


        recyclerView = (RecyclerView) findViewById(R.id.recyclerListOnMainContent);
        // This activity is passed both as the context and as the show-more listener.
        newsAdapter = new FeedAdapter(this, displayedArticles, shareAction, this);
        recyclerView.setAdapter(newsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));



        // Saves the new choice, rebuilds the shown list in place from the matching running list
        // and scrolls to the top; nothing is fetched.
        loadDiscussionsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                Toast.makeText(MainActivity.this, "Reddit Discussions are " + ((isChecked) ? "on" : "off"), Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("shouldShowRedditDiscussions", isChecked);
                editor.apply();
                editor.commit();
                showRedditDiscussions = isChecked;

                if (showRedditDiscussions) {
                    displayedArticles.clear();
                    displayedArticles.addAll(articlesWithDiscussions);
                    recyclerView.getAdapter().notifyDataSetChanged();

                } else {
                    displayedArticles.clear();
                    displayedArticles.addAll(articlesWithoutDiscussions);
                    recyclerView.getAdapter().notifyDataSetChanged();

                }
                recyclerView.scrollToPosition(0);
            }
        });

        showFirstRunDisclaimer();

        //FOR INTERSTITIAL ADS
        MobileAds.initialize(this, this.getString(R.string.app_id));

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        // Each closed ad starts loading the next one, so isLoaded can be true again for onResume
        // and onBackPressed.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The item's title is the stock text; onPrepareOptionsMenu refreshes it after
        // invalidateOptionsMenu.
        stockMenuItem = menu.findItem(R.id.tslaStockPrice);
        stockMenuItem.setTitle(stockPriceText);
        optionsMenu = menu;

        return true;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean returnValue;
        int id = item.getItemId();

        // Both the reload item and the stock price item reload the current mode from scratch,
        // which also fetches the price again.
        if (id == R.id.reloadOnMenuBar) {
            loadNews(showLatest, true);
            returnValue = true;
        } else if (id == R.id.tslaStockPrice) {
            loadNews(showLatest, true);
            returnValue = true;

        }
        else

        {
            returnValue = super.onOptionsItemSelected(item);


        }

        return returnValue;
    }

    @Override
    public void onPause() {
        activityVisible = false;
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        stockMenuItem = menu.findItem(R.id.tslaStockPrice);
        stockMenuItem.setTitle(stockPriceText);
        return super.onPrepareOptionsMenu(menu);
    }

    // Shows the loaded full screen ad at random when the activity resumes
    @Override
    public void onResume() {

        // About half of the resumes with an ad ready show it, and adDisplayed then stops
        // onBackPressed from showing another.
        if (interstitialAd.isLoaded() && randomChance()) {
            adDisplayed = true;
            interstitialAd.show();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the stock text goes in the bundle; the lists travel through
        // onRetainCustomNonConfigurationInstance.
        outState.putString("tslaStockPrice", stockPriceText);

    }



}
