/*
 * A paged RecyclerView adapter for feed rows. DIFF_CALLBACK treats items with the same content id
 * as the same row. When only the like state or like count changed, it returns a Bundle payload, so
 * the row updates just its checkbox and count and does not reload the thumbnail. A null item from
 * the paged list is bound as a blank row. Taps go through dispatchAction: it resolves the item
 * with the adapter acting as FeedItemProvider and reports the item and a FeedAction to the
 * FeedActionListener.
 */
package com.app.comroads.comroads.ui.screens.feed.feedList;

import android.arch.paging.PagedListAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.comments.Content;
import com.app.comroads.comroads.utils.GlideHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.RequestBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

public class FeedAdapter extends PagedListAdapter<Content, FeedAdapter.FeedViewHolder> implements FeedItemProvider {

    /**
     * Receives row taps. Despite its name it is the FeedActionListener, handed to each holder as
     * its listener.
     */
    private FeedActionListener provider;

    public FeedAdapter(FeedActionListener provider) {
        super(DIFF_CALLBACK);
        this.provider = provider;
    }

    // Inflates a feed row.
    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                               .inflate(R.layout.row_feed_item, parent, false);
        // The adapter passes itself as the FeedItemProvider because the static holder cannot reach
        // the adapter's items otherwise.
        return new FeedViewHolder(v, this, this.provider);
    }

    // Full bind of the item at the given position.
    @Override
    public void onBindViewHolder(FeedViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    // Bind with change payloads; falls back to a full bind when there are none.
    @Override
    public void onBindViewHolder(FeedViewHolder holder, int position, List<Object> payloads) {
        Content feedItem = getItem(position);
        // An empty payload list means a full rebind. Otherwise only the like state and count from
        // the Bundle are applied, and the thumbnail and texts stay as they are.
        if (payloads.isEmpty()) {
            holder.bind(feedItem);
        } else {
            holder.bindPartial(feedItem, payloads);
        }
    }

    /**
     * Widens PagedListAdapter's protected getItem to public so the adapter satisfies
     * FeedItemProvider. With paging placeholders it can return null for rows not yet loaded.
     */
    @Override
    public Content getItem(int position) {
        return super.getItem(position);
    }

    private static final android.support.v7.util.DiffUtil.ItemCallback<Content> DIFF_CALLBACK
            = new android.support.v7.util.DiffUtil.ItemCallback<Content>() {
        // Same item
        @Override
        public boolean areItemsTheSame(Content oldItem, Content newItem) {
            // Row identity is the content id alone, so a refreshed item with the same id keeps its
            // row and is only rebound.
            return oldItem.getContentId() == newItem.getContentId();
        }

        // Same contents
        @Override
        public boolean areContentsTheSame(Content oldItem, Content newItem) {
            // Only these seven fields decide whether a row is rebound. A change in any other field
            // of Content leaves the row as it is.
            return Objects.equals(oldItem.getThumbUrl(), newItem.getThumbUrl())
                    && oldItem.getLikesCount() == newItem.getLikesCount()
                    && oldItem.getCommentCount() == newItem.getCommentCount()
                    && oldItem.getViewsCount() == newItem.getViewsCount()
                    && Objects.equals(oldItem.getTitle(), newItem.getTitle())
                    && oldItem.isLiked() == newItem.isLiked()
                    && Objects.equals(oldItem.getPostDate(), newItem.getPostDate());
        }

        // Change payload with the like state and like count, or null when neither changed or
        // another field changed
        @Override
        public Object getChangePayload(Content oldItem, Content newItem) {
            // A change in any of these five fields forces a full bind, since the payload only
            // covers the like fields.
            if (!Objects.equals(oldItem.getThumbUrl(), newItem.getThumbUrl())
                    || !Objects.equals(oldItem.getTitle(), newItem.getTitle())
                    || oldItem.getCommentCount() != newItem.getCommentCount()
                    || oldItem.getViewsCount() != newItem.getViewsCount()
                    || !Objects.equals(oldItem.getPostDate(), newItem.getPostDate())) {
                return null;
            }
            // Example: old liked false with 3 likes, new liked true with 4 likes and all else
            // equal, gives liked_change true and likes_count_change 4.
            Bundle diff = new Bundle();
            if (oldItem.isLiked() != newItem.isLiked()) {
                diff.putBoolean("liked_change", newItem.isLiked());
            }
            if (oldItem.getLikesCount() != newItem.getLikesCount()) {
                diff.putInt("likes_count_change", newItem.getLikesCount());
            }
            // If neither like field changed, null is returned, which also leads to a full bind.
            if (diff.isEmpty()) {
                return null;
            } else {
                return diff;
            }
        }
    };

    /**
     * Static, so it reaches the adapter's data only through the FeedItemProvider it is given.
     */
    public static class FeedViewHolder extends RecyclerView.ViewHolder {

        /**
         * Each holder owns its own formatter. Timestamps are parsed as UTC in this pattern with
         * the US locale.
         */
        private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        private PrettyTime prettyTime;
        private RequestOptions  placeholderOptions;
        private ImageView thumbnail;
        private CheckBox  likeCheckBox;
        private TextView  likeCountText;
        private TextView  titleText;
        private TextView  dateText;
        private TextView  viewsText;
        private ImageView shareButton;
        private TextView  commentsCountText;
        private FeedItemProvider provider;
        private FeedActionListener listener;
        private RequestBuilder<Drawable> thumbnailRequest;

        public FeedViewHolder(View itemView, FeedItemProvider provider, FeedActionListener listener) {
            super(itemView);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            prettyTime = new PrettyTime();
            placeholderOptions = RequestOptions.placeholderOf(R.drawable.ic_feed_placeholder)
                                                       .error(R.drawable.ic_feed_placeholder);
            thumbnail = itemView.findViewById(R.id.row_feed_item_thumbnailIV);
            likeCheckBox = itemView.findViewById(R.id.row_feed_item_likeCB);
            likeCountText = itemView.findViewById(R.id.row_feed_item_like_countTV);
            titleText = itemView.findViewById(R.id.fragment_content_details_add_comment_titleTV);
            dateText = itemView.findViewById(R.id.fragment_content_details_add_comment_dateTV);
            viewsText = itemView.findViewById(R.id.row_feed_item_views_countTV);
            shareButton = itemView.findViewById(R.id.row_feed_item_shareIV);
            commentsCountText = itemView.findViewById(R.id.row_feed_item_comments_countTV);
            this.provider = provider;
            this.listener = listener;
            // Listeners are wired once and resolve the current item at tap time through
            // dispatchAction.
            itemView.setOnClickListener(this::onItemClick);
            likeCheckBox.setOnClickListener(this::onLikeClick);
            shareButton.setOnClickListener(this::onShareClick);
            thumbnailRequest = Glide.with(thumbnail)
                                                   .asDrawable()
                                                   .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                                                   .apply(placeholderOptions);
        }

        private void onItemClick(View v) {
            dispatchAction(FeedAction.ITEM);
        }

        private void onLikeClick(View v) {
            // Guests can't like; keep the checkbox unchecked.
            if (AppPreferences.getInstance()
                         .getWebId() == 0) {
                // LIKE is still dispatched, so FeedActivity shows the registration prompt, since
                // any web id not above zero gets it there.
                likeCheckBox.setChecked(false);
            }
            dispatchAction(FeedAction.LIKE);
        }

        private void onShareClick(View v) {
            dispatchAction(FeedAction.SHARE);
        }

        void bind(Content c) {
            // A null item is a paging placeholder. Every field is reset so a recycled row shows
            // nothing left over from its previous item.
            if (c == null) {
                Glide.with(thumbnail)
                      .load(R.drawable.ic_feed_placeholder)
                      .into(thumbnail);
                likeCheckBox.setChecked(false);
                likeCountText.setText("");
                dateText.setText("");
                commentsCountText.setText("");
                viewsText.setText("");
                titleText.setText("");
            } else {
                GlideHelper.getRequestManager(thumbnail)
                           .load(c.getThumbUrl())
                           .placeholder(R.drawable.ic_feed_placeholder)
                           .into(thumbnail);
                likeCheckBox.setChecked(c.isLiked());
                likeCountText.setText(formatLikeCount(c.getLikesCount()));
                dateText.setText(formatDate(c.getPostDate()));
                // The comment count is shown even when zero, unlike likes and views, which show
                // blank at zero.
                commentsCountText.setText(String.valueOf(c.getCommentCount()));
                viewsText.setText(formatViewsCount(viewsText.getContext(), c.getViewsCount()));
                titleText.setText(c.getTitle());
            }
        }

        void bindPartial(Content c, List<Object> payloads) {
            for (int i = 0; i < payloads.size(); i++) {
                // Payloads that are not a Bundle are skipped. Several bundles can arrive for one
                // bind and are applied in order, so the last value for a key wins.
                if (!(payloads.get(i) instanceof Bundle)) {
                    continue;
                }
                Bundle diff = (Bundle) payloads.get(i);
                for (String key : diff.keySet()) {
                    // Keys other than these two are ignored.
                    switch (key) {
                        case "liked_change":
                            likeCheckBox.setChecked(diff.getBoolean("liked_change"));
                            break;
                        case "likes_count_change":
                            likeCountText.setText(formatLikeCount(diff.getInt("likes_count_change")));
                            break;
                    }
                }
            }
        }


        private void dispatchAction(FeedAction action) {
            int position = getAdapterPosition();
            // -1 is NO_POSITION, so taps during removal or before layout are ignored.
            if (position != -1) {
                Content feedItem = provider.getItem(position);
                listener.onFeedAction(feedItem, action);
            }
        }

        private String formatViewsCount(Context context, int viewsCount) {
            if (viewsCount == 0) {
                return "";
            } else {
                // For example, 0 views gives an empty label, while 12 views fills
                // R.string.row_feed_item_views_count with 12.
                return context.getString(R.string.row_feed_item_views_count, viewsCount);
            }
        }

        private String formatLikeCount(int likeCount) {
            if (likeCount == 0) {
                return "";
            } else {
                return String.valueOf(likeCount);
            }
        }

        /**
         * A ParseException is logged and yields an empty date text.
         */
        private String formatDate(String date) {
            String result = "";
            try {
                result = parseAndFormatDate(date);
            } catch (ParseException e) {
                timber.log.Timber.e(e);
            }
            return result;
        }

        private String parseAndFormatDate(String date) throws ParseException {
            Date d = dateFormat.parse(date);
            // Reset to now on every call so the relative text reflects bind time.
            prettyTime.setReference(new Date());
            return prettyTime.format(d);
        }
    }

    public interface FeedActionListener {

        void onFeedAction(Content content, FeedAction action);
    }

    /**
     * FeedActivity handles these as follows: ITEM opens details, LIKE toggles the like or prompts
     * a guest, and SHARE opens a share chooser.
     */
    public enum FeedAction {
        ITEM,
        LIKE,
        SHARE
    }

}
