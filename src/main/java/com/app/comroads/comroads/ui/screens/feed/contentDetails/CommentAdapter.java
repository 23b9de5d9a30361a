/*
 * Shows comments in a RecyclerView. Each row has text, a relative time, a like checkbox, and
 * reply, edit and delete actions. Rows pass taps to a CommentActionListener along with the item at
 * the holder's current adapter position. Callers load the data with setComments. They flip like
 * state with markLiked or markUnliked, which change the stored item in place and rebind only that
 * row. The view holder is a non-static inner class, so it reads items straight from the adapter's
 * list through getComment.
 */
package com.app.comroads.comroads.ui.screens.feed.contentDetails;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    /**
     * Created lazily from the first parent's context in onCreateViewHolder and reused for every
     * later row.
     */
    private LayoutInflater                inflater;
    /**
     * The adapter keeps its own list, filled by setComments. Later changes to the caller's list do
     * not reach it. The items themselves are shared references, so markLiked and markUnliked
     * change the caller's objects too.
     */
    private List<com.app.comroads.comroads.domain.comments.VideoItem> comments = new ArrayList<>();
    private CommentActionListener listener;

    public CommentAdapter(CommentActionListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces all rows at once and redraws the whole list. A null argument throws from addAll
     * after the old rows were already cleared.
     */
    public void setComments(List<com.app.comroads.comroads.domain.comments.VideoItem> newComments) {
        comments.clear();
        comments.addAll(newComments);
        notifyDataSetChanged();
    }

    public com.app.comroads.comroads.domain.comments.VideoItem getComment(int position) {
        return comments.get(position);
    }

    public void markLiked(com.app.comroads.comroads.domain.comments.VideoItem comment) {
        // indexOf matches by the item's equals, so a different instance that compares equal is
        // also found. When nothing matches (-1), the call does nothing.
        int position = comments.indexOf(comment);
        if (position > -1) {
            com.app.comroads.comroads.domain.comments.VideoItem newComment = comments.get(position);
            newComment.setLiked(true);
            // Rebinds just this row, so bind copies the new liked value into the checkbox.
            notifyItemChanged(position);
        }
    }

    public void markUnliked(com.app.comroads.comroads.domain.comments.VideoItem comment) {
        // Mirror of markLiked: the matched stored item is set to not liked and only its row is
        // rebound.
        int position = comments.indexOf(comment);
        if (position > -1) {
            com.app.comroads.comroads.domain.comments.VideoItem newComment = comments.get(position);
            newComment.setLiked(false);
            notifyItemChanged(position);
        }
    }

    // Inflates a comment row.
    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        View v = inflater.inflate(R.layout.row_content_details_comment, parent, false);
        return new CommentViewHolder(v, listener);
    }

    // Binds the comment at the given position.
    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        holder.bind(getComment(position));
    }

    // Number of comments.
    @Override
    public int getItemCount() {
        return comments.size();
    }

    class CommentViewHolder extends RecyclerView.ViewHolder {

        /**
         * Read once when the holder is built, so a holder keeps the id that was current at its
         * creation. In bind, zero counts as no signed-in user.
         */
        private int currentUserId = AppPreferences.getInstance().getWebId();
        /**
         * Server times are read as UTC in this fixed pattern. The US locale keeps digit parsing
         * independent of the device language.
         */
        private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        private PrettyTime prettyTime;
        private TextView       contentText;
        private TextView       authorText;
        private TextView       dateText;
        private TextView       replyText;
        private TextView       editText;
        private TextView       deleteText;
        private CheckBox       likeCheckBox;

        public CommentViewHolder(View v, CommentActionListener listener) {
            super(v);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            prettyTime = new PrettyTime();
            contentText = v.findViewById(R.id.fragment_content_details_reply_contentTV);
            authorText = v.findViewById(R.id.fragment_content_details_reply_authorTV);
            dateText = v.findViewById(R.id.fragment_content_details_reply_dateTV);
            replyText = v.findViewById(R.id.row_content_details_comment_replyTV);
            editText = v.findViewById(R.id.row_content_details_comment_editTV);
            deleteText = v.findViewById(R.id.row_content_details_comment_deleteTV);
            likeCheckBox = v.findViewById(R.id.fragment_content_details_reply_like_btnCB);
            // Listeners are set once per holder and look up the row's item at tap time, because a
            // recycled holder shows different comments over its life.
            replyText.setOnClickListener(view -> onReplyClick(listener, view));
            likeCheckBox.setOnClickListener(view -> onLikeClick(listener, view));
            editText.setOnClickListener(view -> onEditClick(listener, view));
            deleteText.setOnClickListener(view -> onDeleteClick(listener, view));
        }

        private void onReplyClick(CommentActionListener listener, View view) {
            // getAdapterPosition gives -1 (NO_POSITION) while the row is being removed or not yet
            // laid out, and taps in that state are dropped.
            int position = getAdapterPosition();
            if (position != -1) {
                listener.onReplyClicked(getComment(position));
            }
        }

        private void onLikeClick(CommentActionListener listener, View view) {
            int position = getAdapterPosition();
            if (position != -1) {
                // Guests can't like; undo the checkbox toggle.
                if (AppPreferences.getInstance().getWebId() == 0) {
                    likeCheckBox.setChecked(!likeCheckBox.isChecked());
                }
                // The listener is called for guests too; only the local checkbox state was
                // reverted.
                listener.onLikeClicked(getComment(position));
            }
        }

        private void onEditClick(CommentActionListener listener, View view) {
            int position = getAdapterPosition();
            if (position != -1) {
                listener.onEditClicked(getComment(position));
            }
        }

        private void onDeleteClick(CommentActionListener listener, View view) {
            int position = getAdapterPosition();
            if (position != -1) {
                listener.onDeleteClicked(getComment(position));
            }
        }

        public void bind(com.app.comroads.comroads.domain.comments.VideoItem comment) {
            contentText.setText(comment.getTitle());
            authorText.setText(comment.getPostDate());
            dateText.setText(formatDate(comment.getOriginator()));
            // The checked state and the count both come from the item, so any earlier local toggle
            // is overwritten on every bind.
            likeCheckBox.setChecked(comment.isLiked());
            likeCheckBox.setText(formatLikeCount(comment.getLikeCount()));
            // Edit and delete show only when the item's getPostCount() equals the current web id
            // and that id is nonzero. For example, id 42 with getPostCount() 42 shows both, while
            // id 0 hides both whatever the item holds.
            editText.setVisibility(comment.getPostCount() == currentUserId && currentUserId != 0 ? View.VISIBLE : View.GONE);
            deleteText.setVisibility(comment.getPostCount() == currentUserId && currentUserId != 0 ? View.VISIBLE : View.GONE);
        }

        private String formatLikeCount(int likeCount) {
            // Zero likes shows an empty label rather than "0"; 7 likes shows "7".
            if (likeCount == 0) {
                return "";
            } else {
                return String.valueOf(likeCount);
            }
        }

        /**
         * Only a ParseException is caught. It is logged and yields an empty string, so a bad
         * timestamp blanks the date instead of ending the bind.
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
            // The reference time is reset to now on each call, so the relative text reflects bind
            // time rather than holder creation. A time two hours back reads roughly as "2 hours
            // ago".
            prettyTime.setReference(new Date());
            return prettyTime.format(d);
        }
    }

    /**
     * Each callback receives the item at the tapped row's current position.
     */
    public interface CommentActionListener {

        void onLikeClicked(com.app.comroads.comroads.domain.comments.VideoItem comment);

        void onReplyClicked(com.app.comroads.comroads.domain.comments.VideoItem comment);

        void onEditClicked(com.app.comroads.comroads.domain.comments.VideoItem comment);

        void onDeleteClicked(com.app.comroads.comroads.domain.comments.VideoItem comment);
    }
}
