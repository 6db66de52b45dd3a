/*
 * Keeps read-later articles in one SQLite table. saveArticle flattens a NewsArticle into a row,
 * getArticles rebuilds the list newest first, and deleteByArticleUrl removes rows by link URL.
 * Flags and the creation time are stored as text and parsed back when read.
 */
package com.dravolin.electric.electriccarsnews;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ReadLaterDbHelper extends SQLiteOpenHelper {

    public static String DATABASE_NAME = "savedLater.db";

    public ReadLaterDbHelper(Context context) {
        // Schema version 3. Raising it makes SQLiteOpenHelper call onUpgrade the next time the
        // database opens.
        super(context, DATABASE_NAME, null, 3);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade call this after changing an existing table without failing.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS readLater(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "redditPermaLink TEXT," +
                "title TEXT, " +
                "subtitle TEXT, " +
                "imageurl TEXT, " +
                "articleSourceUrl TEXT, " +
                "isYouTubeVideo TEXT, " +
                "isSafeToShowImage TEXT, " +
                "numofcomments INTEGER, " +
                "createdUtc TEXT);";
        db.execSQL(CREATE_TABLE);

    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Coming from version 1, the table is dropped and rebuilt, and saved rows are lost. Coming
        // from version 2, a column is added and the rows are kept, so the onCreate that follows
        // leaves the table alone.
        if (oldVersion == 1) {
            db.execSQL("DROP TABLE IF EXISTS readLater");
        }
        if (oldVersion == 2) {
            db.execSQL("ALTER TABLE readLater ADD COLUMN isSafeToShowImage TEXT DEFAULT TRUE");
        }
        onCreate(db);
    }

    public long saveArticle(NewsArticle article){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("redditPermaLink", article.getPermalink());
        values.put("title", article.getTitle());
        values.put("subtitle", article.getSelfText());
        values.put("imageurl", article.getImageUrl());
        values.put("articleSourceUrl", article.getLinkUrl());
        values.put("numofcomments", article.getCommentCount());
        // Concatenating with an empty string stores the value's text form. getArticles parses it
        // back with Float.parseFloat.
        values.put("createdUtc", "" + article.getCreatedUtc());
        // Flags are stored as true or false text. Boolean.parseBoolean reads back true only for
        // true, ignoring case.
        values.put("isYouTubeVideo", ""+article.video);
        values.put("isSafeToShowImage", "" + article.isExternal());

        // Returns the new row id, or -1 if the insert fails.
        return db.insert("readLater",null, values);
    }

    public int deleteByArticleUrl(String url){
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every row with this URL and returns how many were removed. An article saved
        // twice loses both rows.
        return db.delete("readLater", "articleSourceUrl=?", new String[]{url});
    }

    public List<NewsArticle> getArticles(){
        List<NewsArticle> savedList = new ArrayList<>();
        // Sorting by the autoincrement id in descending order puts the most recently saved article
        // first.
        String selectQuery = "SELECT  * FROM readLater ORDER BY id DESC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        // moveToFirst returns false on an empty table, so the result is an empty list.
        if (c.moveToFirst()) {
            do {
                NewsArticle item = new NewsArticle();

                item.setImageUrl(c.getString(c.getColumnIndex("imageurl")));
                item.setTitle(c.getString(c.getColumnIndex("title")));
                item.setSelfText(c.getString(c.getColumnIndex("subtitle")));
                item.setLinkUrl(c.getString(c.getColumnIndex("articleSourceUrl")));
                item.setPermalink(c.getString(c.getColumnIndex("redditPermaLink")));
                // The integer count is read as text, which is what setCommentCount receives.
                item.setCommentCount(c.getString(c.getColumnIndex("numofcomments")));
                item.setCreatedUtc(Float.parseFloat(c.getString(c.getColumnIndex("createdUtc"))));
                item.setVideo(Boolean.parseBoolean(c.getString(c.getColumnIndex("isYouTubeVideo"))));
                item.setExternal(Boolean.parseBoolean(c.getString(c.getColumnIndex("isSafeToShowImage"))));
                savedList.add(item);

            } while (c.moveToNext());
        }
        c.close();

        return savedList;
    }
}
