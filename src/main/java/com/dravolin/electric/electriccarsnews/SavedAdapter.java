/*
 * Feeds a RecyclerView with articles saved for later, binding and handling clicks as FeedAdapter
 * does but with a separate row layout. onBindViewHolder fills a SavedViewHolder from the caller's
 * list and fetches thumbnails through the shared Volley ImageLoader. Clicks open the link or
 * permalink, share the link, or delete the row. Deleting removes the row from the list first and
 * then from the read-later table by its URL. The context must be an Activity, and the list must
 * support removal.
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
    Recyclerview adapter for the saved articles feature
 */
public class SavedAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    /**
     * The constructor replaces this with the caller's list, and removeItem changes that same list.
     */
    private List<NewsArticle> articles = Collections.emptyList();
    private Context context;
    /**
     * Used here only to delete rows when the delete button is pressed.
     */
    public ReadLaterDbHelper readLaterDb;

    private CustomTabsIntent customTabsIntent;
    private ImageLoader imageLoader;

    public SavedAdapter(Context context, List<NewsArticle> articles, CustomTabsIntent customTabsIntent) {
        this.inflater = LayoutInflater.from(context);
        this.articles = articles;
        this.context = context;
        this.customTabsIntent = customTabsIntent;
        // Shares ImageRequestManager's single loader and memory cache with the feed, so thumbnails
        // already cached there are reused.
        ImageRequestManager man = ImageRequestManager.getInstance();
        this.imageLoader = man.getImageLoader();
        this.readLaterDb = new ReadLaterDbHelper(context);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return articles == null ? 0 : articles.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return inflateViewHolder(parent, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final SavedViewHolder holder = (SavedViewHolder) viewHolder;
        bindArticle(holder, position);
    }

    /**
     * Every row uses saved_recycler_row, and the view type is ignored.
     */
    public SavedViewHolder inflateViewHolder(ViewGroup parent, int i) {
        View view = inflater.inflate(R.layout.saved_recycler_row, parent, false);
        SavedViewHolder holder = new SavedViewHolder(view);
        return holder;
    }

    public void bindArticle(final SavedViewHolder holder, int position) {
        NewsArticle savedItem = articles.get(position);
        String thumbnailUrl = savedItem.getImageUrl();

        // A recycled holder's earlier request is cancelled, so its late reply can't land on this row.
        if (holder.thumbnailRequest != null) {
            holder.thumbnailRequest.cancelRequest();
        }
        if (savedItem.isExternal()) {
            // Volley first calls onResponse with isImmediate true. On a cache miss the bitmap is
            // null, which clears the recycled view's old thumbnail until the real reply arrives.
            holder.thumbnailRequest = imageLoader.get(thumbnailUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    holder.thumbnailView.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed load shows a fixed error image.
                    holder.thumbnailView.setImageResource(R.drawable.error_image);
                }
            });
        } else {
            // When isExternal() is false (the flag stored as isSafeToShowImage), a fixed drawable
            // is shown and no request is made.
            holder.thumbnailView.setImageDrawable(context.getResources().getDrawable(R.drawable.chat_image));
        }

        if (savedItem.video) {
            holder.videoBadge.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the badge's space, so the layout does not shift between rows.
            holder.videoBadge.setVisibility(View.INVISIBLE);
        }

        holder.titleView.setText(savedItem.getTitle());
        holder.subtitleView.setText(savedItem.getSelfText());
        // The comment count is shown in brackets, so 7 becomes (7).
        holder.commentsButton.setText("(" + savedItem.getCommentCount() + ")");
        // Saved rows have no more button, so binding ends with the source line.
        holder.urlView.setText("Source: " + savedItem.getLinkUrl());
    }

    public NewsArticle getArticle(int position) {
        return articles.get(position);
    }

    /*
        ViewHolder inner class manages all the views of a row.
     */
    class SavedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView, subtitleView, urlView, videoBadge;
        ImageView thumbnailView;
        Button commentsButton, shareButton, deleteButton;
        /**
         * The thumbnail request last made by this holder, cancelled on the next bind.
         */
        ImageLoader.ImageContainer thumbnailRequest;

        public SavedViewHolder(View itemView) {
            super(itemView);
            // The row and its buttons share this listener, and onClick tells them apart by view
            // id.
            itemView.setOnClickListener(this);

            videoBadge = (TextView) itemView.findViewById(R.id.isYtVideoTextView_save);
            titleView = (TextView) itemView.findViewById(R.id.recycler_row_textView_title_save);
            subtitleView = (TextView) itemView.findViewById(R.id.recycler_row_textView_subtitle_save);
            thumbnailView = (ImageView) itemView.findViewById(R.id.recycler_row_imageView_save);

            commentsButton = (Button) itemView.findViewById(R.id.reddit_comments_button_save);
            commentsButton.setOnClickListener(this);

            urlView = (TextView) itemView.findViewById(R.id.urlTextView_save);

            shareButton = (Button) itemView.findViewById(R.id.share_feeditem_link_save);
            shareButton.setOnClickListener(this);

            deleteButton = (Button) itemView.findViewById(R.id.deleteSavedItem);
            deleteButton.setOnClickListener(this);
        }
        /**
         * Removes the entry and tells the RecyclerView to animate its removal. Deleting position 2
         * of 5 leaves 4 rows, and the old position 3 moves to 2. The list must support remove.
         */
        public void removeItem(int position){
            articles.remove(position);
            SavedAdapter.this.notifyItemRemoved(position);
        }

        @Override
        public void onClick(View v) {

            // getAdapterPosition reflects earlier removals, so this is the article the user sees
            // in that row now.
            NewsArticle thisArticle = getArticle(getAdapterPosition());
            final String urlOfArticle = thisArticle.getLinkUrl();

            switch (v.getId()) {
                case R.id.entireRow_save:
                    Toast.makeText(context, R.string.loading, Toast.LENGTH_LONG).show();

                    if (thisArticle.isExternal()) {
                        // Links containing youtube., youtu.be or //t.co go to the app branch.
                        // Other external links open in a Custom Tab.
                        if (!urlOfArticle.contains("youtube.") && !urlOfArticle.contains("youtu.be") &&
                                !urlOfArticle.contains("//t.co")) {
                            try{
                                // Any exception, including a context that is not an Activity,
                                // falls back to ACTION_VIEW. resolveActivity guards against having
                                // no handler and shows a toast instead.
                                customTabsIntent.launchUrl((Activity) context, Uri.parse(urlOfArticle));
                            } catch (Exception ex) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(urlOfArticle));
                                if (intent.resolveActivity(context.getPackageManager()) != null) {
                                    context.startActivity(intent);
                                } else {
                                    Toast.makeText(context, "No internet browser", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlOfArticle));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // With the package pinned, a missing app makes startActivity
                                // throw, and the catch retries through any viewer.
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
                            }
                        }
                    } else { //not safe to show an image: open the link with an external app
                        // Non-external articles skip the tab and go straight to any ACTION_VIEW
                        // handler.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlOfArticle));
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, "No internet browser", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case R.id.reddit_comments_button_save:

                    Toast.makeText(context, R.string.loading, Toast.LENGTH_LONG).show();
                    // Opens the permalink rather than the link URL: a tab first for external
                    // articles, otherwise any viewer.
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
                case R.id.share_feeditem_link_save:
                    // The cast is outside any try, so sharing requires an Activity context. The
                    // text is share_link_pretext followed by the link.
                    ShareCompat.IntentBuilder
                            .from((Activity) context)
                            .setType("text/plain")
                            .setChooserTitle(R.string.chooser_dialog_title)
                            .setText(context.getString(R.string.share_link_pretext) + urlOfArticle)
                            .startChooser();
                    break;
                case R.id.deleteSavedItem:
                    // thisArticle was read before the removal, so its URL is still at hand for the
                    // database delete. Every table row with that URL is deleted, while just this
                    // one entry leaves the list.
                    removeItem(getAdapterPosition());
                    readLaterDb.deleteByArticleUrl(thisArticle.getLinkUrl());
                    Toast.makeText(context, "Article removed", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
