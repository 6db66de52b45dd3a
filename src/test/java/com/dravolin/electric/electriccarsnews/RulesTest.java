/*
 * Robolectric tests for the read-later database, its upgrade from older versions, adjacent
 * duplicate removal, newest-first sorting and the image cache's kilobyte sizing. article() fills
 * every NewsArticle field and derives the image URL and permalink from the link, and the HTML
 * entities it plants let the round trip check that titles and URLs come back decoded.
 */
package com.dravolin.electric.electriccarsnews;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    static NewsArticle article(String title, String link, float createdUtc) {
        NewsArticle article = new NewsArticle();
        article.setTitle(title);
        article.setLinkUrl(link);
        // The round-trip test expects this &amp; and the one in the title to be read back as a
        // plain &.
        article.setImageUrl(link + "/img?w=1&amp;s=2");
        article.setSelfText("");
        article.setPermalink(link + "/comments");
        article.setCommentCount("3");
        article.setCreatedUtc(createdUtc);
        return article;
    }

    @Test
    public void savedArticlesRoundTripAndDeleteByUrlRemovesEverySave() {
        ReadLaterDbHelper db = new ReadLaterDbHelper(RuntimeEnvironment.getApplication());
        NewsArticle video = article("Cars &amp; trucks", "https://v.example/1", 1765800000f);
        video.setVideo(true);
        video.setExternal(true);
        db.saveArticle(video);
        // Saving the same article twice stores two rows, which is why deleting its URL later
        // reports 2.
        db.saveArticle(video);
        db.saveArticle(article("Other", "https://o.example/2", 1f));

        // The assertions need 'Other' ahead of both video rows, so index 1 is one of the two video
        // copies.
        NewsArticle back = db.getArticles().get(1);
        assertEquals("Cars & trucks", back.getTitle());
        assertEquals("https://v.example/1/img?w=1&s=2", back.getImageUrl());
        assertEquals("3", back.getCommentCount());
        assertEquals(1765800000f, back.getCreatedUtc(), 0f);
        assertTrue(back.video);
        assertTrue(back.isExternal());
        assertFalse(db.getArticles().get(0).isExternal());

        assertEquals(2, db.deleteByArticleUrl("https://v.example/1"));
        assertEquals(1, db.getArticles().size());
    }

    @Test
    public void upgradeDropsVersionOneRowsAndKeepsVersionTwoRows() {
        // Each pass rebuilds the file by hand with the old readLater schema and one row, stamps it
        // with user version 1 or 2, then lets ReadLaterDbHelper open and upgrade it: version 1
        // must end empty, version 2 must keep its row.
        for (int version = 1; version <= 2; version++) {
            RuntimeEnvironment.getApplication().deleteDatabase(ReadLaterDbHelper.DATABASE_NAME);
            SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase(ReadLaterDbHelper.DATABASE_NAME, 0, null);
            old.execSQL("CREATE TABLE readLater(id INTEGER PRIMARY KEY AUTOINCREMENT, redditPermaLink TEXT, title TEXT,"
                    + " subtitle TEXT, imageurl TEXT, articleSourceUrl TEXT, isYouTubeVideo TEXT, numofcomments INTEGER, createdUtc TEXT)");
            ContentValues row = new ContentValues();
            for (String column : new String[]{"redditPermaLink", "title", "subtitle", "imageurl", "articleSourceUrl"}) {
                row.put(column, "x");
            }
            row.put("isYouTubeVideo", "false");
            row.put("numofcomments", 1);
            row.put("createdUtc", "5.0");
            old.insert("readLater", null, row);
            old.setVersion(version);
            old.close();

            List<NewsArticle> kept = new ReadLaterDbHelper(RuntimeEnvironment.getApplication()).getArticles();
            assertEquals(version == 1 ? 0 : 1, kept.size());
        }
    }

    @Test
    public void duplicatesDropOnlyWhenAdjacentIgnoringCaseAndSortingPutsNewestFirst() {
        List<NewsArticle> links = Arrays.asList(article("1", "https://A", 1), article("2", "https://a", 1),
                article("3", "https://B", 1), article("4", "https://A", 1));
        List<String> kept = new ArrayList<>();
        for (NewsArticle article : new MainActivity().removeDuplicateLinks(links)) {
            kept.add(article.getTitle());
        }
        assertEquals(Arrays.asList("1", "3", "4"), kept);
        assertTrue(new MainActivity().removeDuplicateLinks(new ArrayList<NewsArticle>()).isEmpty());

        List<NewsArticle> articles = new ArrayList<>(Arrays.asList(article("old", "x", 100), article("new", "y", 160), article("mid", "z", 130)));
        // Sorting uses NewsArticle's compareTo, which must order by createdUtc descending: 160,
        // 130, 100.
        Collections.sort(articles);
        assertEquals("new", articles.get(0).getTitle());
        assertEquals("mid", articles.get(1).getTitle());
        assertEquals("old", articles.get(2).getTitle());
    }

    @Test
    public void imageCacheCountsBitmapsInKilobytes() {
        ImageRequestManager.BitmapLruCache images = ImageRequestManager.getInstance().imageCache;
        int before = images.cache.size();
        images.putBitmap("https://img.stub.test/64.png", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        // 64 x 64 pixels at 4 bytes each is 16,384 bytes, so the size grows by 16 when counted in
        // kilobytes.
        assertEquals(before + 16, images.cache.size());
    }
}
