/*
 * Feeds a RecyclerView with news article rows. onCreateViewHolder inflates one row layout into a
 * FeedViewHolder, and onBindViewHolder fills it from the caller's list, loading thumbnails through
 * the Volley ImageLoader held by ImageRequestManager. Each holder is its own click listener.
 * onClick looks up the article at the holder's current position and then does one of several
 * things: opens the link or permalink, shares the link, saves the article through
 * ReadLaterDbHelper, or asks the OnShowMoreListener for more rows. The context must be an
 * Activity, because launching tabs and sharing cast it to one.
 */
package com.dravolin.electric.electriccarsnews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.ShareCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.List;

/*
 Adapter takes in incoming data and uses a ViewHolder to generate a
 row to insert into the recyclerview.
 */
public class FeedAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    /**
     * Starts as an immutable empty list. The constructor replaces it with the caller's list by
     * reference, so this adapter reads that same list object.
     */
    private List<NewsArticle> articles = Collections.emptyList();
    private Context context;
    /**
     * Built per adapter in the constructor. onClick uses it to insert a read-later row.
     */
    public ReadLaterDbHelper readLaterDb;

    /**
     * One intent reused for every Custom Tab launch from any row.
     */
    private CustomTabsIntent customTabsIntent;
    private ImageLoader imageLoader;

    /**
     * Called only from the more button, which bindArticle shows just on the last row.
     */
    public OnShowMoreListener showMoreListener;

    public FeedAdapter(Context context, List<NewsArticle> articles, CustomTabsIntent customTabsIntent, OnShowMoreListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.articles = articles;
        this.context = context;
        this.customTabsIntent = customTabsIntent;

        // ImageRequestManager hands out one lazily created instance, so the loader and its memory
        // cache of thumbnails are shared by every adapter.
        ImageRequestManager man = ImageRequestManager.getInstance();
        this.imageLoader = man.getImageLoader();
        this.readLaterDb = new ReadLaterDbHelper(context);
        this.showMoreListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so no row is ever bound from it.
        return articles == null ? 0 : articles.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return inflateViewHolder(parent, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final FeedViewHolder holder = (FeedViewHolder) viewHolder;
        bindArticle(holder, position);
    }

    /**
     * The view type i is ignored, so every row uses the same layout. attachToRoot is false because
     * the RecyclerView attaches the view itself.
     */
    public FeedViewHolder inflateViewHolder(ViewGroup parent, int i) {
        View view = inflater.inflate(R.layout.custom_recycler_row, parent, false);
        FeedViewHolder holder = new FeedViewHolder(view);
        return holder;
    }

    public void bindArticle(final FeedViewHolder holder, int position) {
        NewsArticle currentItem = articles.get(position);
        String thumbnailUrl = currentItem.getImageUrl();

        // A recycled holder's earlier request is cancelled, so its late reply can't land on this row.
        if (holder.thumbnailRequest != null) {
            holder.thumbnailRequest.cancelRequest();
        }
        if (currentItem.isExternal()) {
            // Volley calls onResponse once right away with isImmediate true. On a cache miss that
            // bitmap is null, which clears the recycled view's old picture until the network reply
            // calls onResponse again.
            holder.thumbnailRequest = imageLoader.get(thumbnailUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        holder.thumbnailView.setImageBitmap(response.getBitmap());
                }
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed load shows a fixed error image in place of the thumbnail.
                    holder.thumbnailView.setImageResource(R.drawable.error_image);
                }
            });
        } else {
            // When isExternal() is false, the image URL is never fetched and a fixed drawable is
            // shown instead.
            holder.thumbnailView.setImageDrawable(context.getResources().getDrawable(R.drawable.chat_image));
        }

        if (currentItem.video) {
            holder.videoBadge.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the badge's space, so the row's layout is the same
            // with or without it.
            holder.videoBadge.setVisibility(View.INVISIBLE);
        }

        holder.titleView.setText(currentItem.getTitle());
        holder.subtitleView.setText(currentItem.getSelfText());
        // The comment count is wrapped in brackets, so 12 is shown as (12).
        holder.commentsButton.setText("(" + currentItem.getCommentCount() + ")");
        holder.urlView.setText("Source: " + currentItem.getLinkUrl());

        // Only the final row shows the more button. With 25 articles, position 24 shows it and
        // positions 0 to 23 hide it. Both branches are needed because recycled holders keep
        // whatever visibility they were last given.
        if (position == articles.size() -1) {
            holder.moreButton.setVisibility(View.VISIBLE);
        } else {
            holder.moreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Holders call this to turn their adapter position into an article.
     */
    public NewsArticle getArticle(int position) {
        return articles.get(position);
    }

    /*
        ViewHolder inner class manages all the views of a row.
     */
    class FeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView, subtitleView, urlView, videoBadge;
        ImageView thumbnailView;
        Button commentsButton, shareButton, saveButton, moreButton;
        /**
         * Volley container for the thumbnail last requested by this holder, kept so the next bind
         * can cancel it.
         */
        ImageLoader.ImageContainer thumbnailRequest;

        public FeedViewHolder(View itemView) {
            super(itemView);
            // The row and each of its buttons share this listener, and onClick tells them apart by
            // view id.
            itemView.setOnClickListener(this);

            videoBadge = (TextView) itemView.findViewById(R.id.isYtVideoTextView);
            titleView = (TextView) itemView.findViewById(R.id.recycler_row_textView_title);
            subtitleView = (TextView) itemView.findViewById(R.id.recycler_row_textView_subtitle);
            thumbnailView = (ImageView) itemView.findViewById(R.id.recycler_row_imageView);

            commentsButton = (Button) itemView.findViewById(R.id.reddit_comments_button);
            commentsButton.setOnClickListener(this);

            urlView = (TextView) itemView.findViewById(R.id.urlTextView);

            shareButton = (Button) itemView.findViewById(R.id.share_feeditem_link);
            shareButton.setOnClickListener(this);

            saveButton = (Button) itemView.findViewById(R.id.saveForLater);
            saveButton.setOnClickListener(this);

            moreButton = (Button) itemView.findViewById(R.id.showMoreButton);
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // getAdapterPosition gives the row's current place in the list, which can differ from
            // the position it was bound at if items have moved since.
            NewsArticle thisArticle = getArticle(getAdapterPosition());
            final String urlOfArticle = thisArticle.getLinkUrl();

            switch (v.getId()) {
                case R.id.entireRow:
                    Toast.makeText(context, R.string.loading, Toast.LENGTH_LONG).show();

                    if (thisArticle.isExternal()) {
                        // A link containing youtube., youtu.be or //t.co skips the Custom Tab and
                        // goes to the app branch below. Any other external link opens in a tab.
                        if (!urlOfArticle.contains("youtube.") && !urlOfArticle.contains("youtu.be") &&
                                !urlOfArticle.contains("//t.co")) {
                            try{
                                // Any exception here falls back to a plain ACTION_VIEW intent,
                                // including a context that is not an Activity. resolveActivity
                                // checks that some app can take the intent before it starts,
                                // otherwise the user gets a toast.
                                customTabsIntent.launchUrl((Activity) context, Uri.parse(urlOfArticle));
                            } catch (Exception ex) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(urlOfArticle));
                                if (intent.resolveActivity(context.getPackageManager()) != null) {
                                    context.startActivity(intent);
                                } else {
                                    Toast.makeText(context, "No internet browser", Toast.LENGTH_SHORT).show();
                                }
                            } //fall back to the default internet browser
                        } else {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlOfArticle));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Pinning the package makes startActivity throw when that app is
                                // missing. The catch then retries without a package, through any
                                // viewer.
                                intent.setPackage("com.google.android.youtube");
                                context.startActivity(intent);
                            } catch (Exception ex) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(urlOfArticle));
                                if (intent.resolveActivity(context.getPackageManager()) != null) {
                                    context.startActivity(intent);
                                } else {
                                    Toast.makeText(context, "No internet browser", Toast.LENGTH_SHORT).show();
                                }
                            } //try the youtube app first, then the default browser
                        }
                    } else { //not safe to show an image: open the link with an external app
                        // Non-external articles never use the Custom Tab; the link goes straight
                        // to whatever app handles ACTION_VIEW.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlOfArticle));
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, "No internet browser", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case R.id.reddit_comments_button:
                    Toast.makeText(context, R.string.loading, Toast.LENGTH_LONG).show();
                    // The comments button opens the article's permalink rather than its link URL,
                    // trying a tab first and then any viewer for external articles.
                    if (thisArticle.isExternal()) {
                        try{
                            customTabsIntent.launchUrl((Activity) context, Uri.parse(thisArticle.getPermalink()));
                        } catch (Exception ex) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(thisArticle.getPermalink()));
                            if (intent.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(intent);
                            } else {
                                Toast.makeText(context, "No internet browser", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(thisArticle.getPermalink()));
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, "No internet browser", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case R.id.share_feeditem_link:
                    // This cast is outside any try, so sharing needs the context to be an
                    // Activity. The shared text is the share_link_pretext string followed directly
                    // by the link URL.
                    ShareCompat.IntentBuilder
                            .from((Activity) context)
                            .setType("text/plain")
                            .setChooserTitle(R.string.chooser_dialog_title)
                            .setText(context.getString(R.string.share_link_pretext) + urlOfArticle)
                            .startChooser();
                    break;

                case R.id.saveForLater:
                    // Inserts a new row on every press, so saving one article twice stores it
                    // twice. The returned row id is not used here.
                    readLaterDb.saveArticle(thisArticle);
                    Toast.makeText(context, "Article saved for later reading", Toast.LENGTH_SHORT).show();
                    break;

                case R.id.showMoreButton:
                    // The listener given at construction is called without a null check.
                    showMoreListener.onShowMore();
                    break;
            }

        }

    }


}
