/*
 * Lists the articles saved in ReadLaterDbHelper in a RecyclerView through SavedAdapter, which
 * opens them in a Custom Tab with a share button. onCreate takes the list from the store on a
 * fresh start, or from the retained object after rotation. It shows a notice when the list is
 * empty and builds the adapter on it. The toolbar's up arrow acts like back.
 */
package com.dravolin.electric.electriccarsnews;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class SavedItemsActivity extends AppCompatActivity {

    public List <NewsArticle> savedItems;
    public CustomTabsIntent shareAction;
    public ReadLaterDbHelper store;
    public RecyclerView savedRecycler;
    private SavedAdapter adapter;
    TextView emptyText;



    /**
     * Sets up Custom Tabs the same way as the main screen: a toolbar in the primary colour, the
     * title shown, and a SHARE button that broadcasts to ShareBroadcastReceiver.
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
     * The list itself survives a configuration change, so rotation needs no new store read.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return savedItems;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_items);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_saved);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        store = new ReadLaterDbHelper(this);
        // The store is read on a fresh start, and on a recreation with no list kept, as after the
        // process was ended. A rotated activity takes the list from
        // getLastCustomNonConfigurationInstance() instead.
        if (savedInstanceState == null || getLastCustomNonConfigurationInstance() == null) {
            savedItems = store.getArticles();
        } else{
            try {
                // The cast relies on onRetainCustomNonConfigurationInstance having returned the
                // list; the condition above already ensures the value is non-null here.
                savedItems = (List <NewsArticle>) getLastCustomNonConfigurationInstance();
            } catch (NullPointerException e){

            }
        }
        emptyText = (TextView) findViewById(R.id.nothingSavedYetInfoText);
        // The empty-state text is set only here, once per creation.
        if (savedItems.isEmpty()){
            emptyText.setVisibility(View.VISIBLE);
        }
        else {emptyText.setVisibility(View.GONE);}

        setupShareAction();
        savedRecycler= (RecyclerView) findViewById(R.id.recyclerListSavedArticles);
        // The adapter holds the same list object that is retained on rotation.
        adapter = new SavedAdapter(this, savedItems, shareAction);
        savedRecycler.setAdapter(adapter);
        savedRecycler.setLayoutManager(new LinearLayoutManager(this));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                returnValue = true;
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved here; onCreate recovers the list through getLastCustomNonConfigurationInstance().
        super.onSaveInstanceState(outState);

    }
}
