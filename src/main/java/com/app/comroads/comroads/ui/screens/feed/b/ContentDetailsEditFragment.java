/*
 * Shows one feed entry in an editable form and sends the edited text through the comment
 * repository. A caller builds the fragment with newInstance, which packs the item's fields into
 * arguments. onViewCreated reads them back, fills the header views, preloads the text box with the
 * current content and wires the send button to submit. The host activity must implement
 * CommentListChangedCallback; this is checked at attach time, and the host is notified after a
 * successful submit before back navigation runs. Dates arrive as UTC timestamp strings and are
 * shown relative to the current time.
 */
package com.app.comroads.comroads.ui.screens.feed.b;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.comments.CommentRepository;
import com.app.comroads.comroads.domain.comments.VideoItem;
import com.app.comroads.comroads.ui.screens.feed.CommentListChangedCallback;
import com.app.comroads.comroads.utils.ViewUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import logging.core.Logger;

import org.ocpsoft.prettytime.PrettyTime;

public class ContentDetailsEditFragment extends Fragment {

    private EditText replyInput;
    /**
     * Parses the stored date string for every formatDate call; its zone is fixed to UTC in the
     * constructor.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private PrettyTime prettyTime = new PrettyTime();
    /**
     * Assigned from the host in setCallback during attach and used by onSuccess to tell the host
     * the list changed.
     */
    CommentListChangedCallback callback;

    public ContentDetailsEditFragment() {
        // Without this the pattern would read timestamps in the device zone, shifting the relative
        // time by that zone's offset.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Only the keys read in onViewCreated matter: author is always empty, replyId takes the item's
     * category count and date takes its originator value. Which of commentId and replyId is zero
     * later decides submit's branch.
     */
    public static ContentDetailsEditFragment newInstance(int contentId, VideoItem contentComment) {
        ContentDetailsEditFragment f = new ContentDetailsEditFragment();
        Bundle args = new Bundle();
        args.putInt("contentId", contentId);
        args.putInt("commentId", contentComment.getId());
        args.putInt("replyId", contentComment.getCategoryCount());
        args.putString("content", contentComment.getTitle());
        args.putString("author", "");
        args.putString("date", contentComment.getOriginator());
        args.putBoolean("liked", contentComment.isLiked());
        args.putInt("likedCount", contentComment.getLikeCount());
        f.setArguments(args);
        return f;
    }

    /**
     * Both onAttach overloads route to setCallback, so the interface check runs whichever one the
     * framework invokes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        setCallback(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        setCallback(activity);
    }

    /**
     * Throws IllegalArgumentException naming the host class when it lacks
     * CommentListChangedCallback, so a misconfigured host fails at attach rather than on the first
     * successful submit.
     */
    private void setCallback(Context context) {
        if (!(context instanceof CommentListChangedCallback))
            throw new IllegalArgumentException(
                    context.getClass().getSimpleName() + " must implement CommentListChangedCallback");

        callback = (CommentListChangedCallback) context;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content_details_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // getInt yields 0 for an absent key, which submit reads as "not this kind of entry".
        final int contentCommentId = args.getInt("commentId");
        final int contentReplyId = args.getInt("replyId");
        final int contentId = args.getInt("contentId");
        final String contentText = args.getString("content");

        Toolbar toolbar = view.findViewById(R.id.fragment_content_details_edit_toolbar);
        toolbar.setNavigationOnClickListener((v) -> onNavigationClick(v));

        TextView contentTV = view.findViewById(R.id.fragment_content_details_reply_contentTV);
        contentTV.setText(contentText);

        TextView authorTV = view.findViewById(R.id.fragment_content_details_reply_authorTV);
        authorTV.setText(args.getString("author"));

        TextView dateTV = view.findViewById(R.id.fragment_content_details_reply_dateTV);
        dateTV.setText(formatDate(args.getString("date")));

        CheckBox likeBtnCB = view.findViewById(R.id.fragment_content_details_reply_like_btnCB);
        likeBtnCB.setChecked(args.getBoolean("liked"));
        likeBtnCB.setText(formatLikeCount(args.getInt("likedCount")));

        ImageButton sendBtnIB = view.findViewById(R.id.fragment_content_details_reply_new_message_sendIB);
        replyInput = view.findViewById(R.id.fragment_content_details_reply_new_messageET);
        // The current text is preloaded and the cursor placed after its last character;
        // contentText must be non-null or length() throws.
        replyInput.setText(contentText);
        replyInput.setSelection(contentText.length());

        // onSuccess refreshes the host's list and leaves the screen. onFailure re-enables the
        // button that submit disabled and shows a long Snackbar, keeping the typed text.
        CommentRepository.OperationCallback operationCallback = new CommentRepository.OperationCallback() {
            @Override
            public void onSuccess() {
                callback.onCommentListChanged();
                navigateBack();
            }

            @Override
            public void onFailure() {
                sendBtnIB.setEnabled(true);
                Snackbar.make(view, R.string.fragment_content_details_add_comment_failure, Snackbar.LENGTH_LONG).show();
            }
        };
        sendBtnIB.setOnClickListener((v) -> {
            submit(sendBtnIB, contentCommentId, contentReplyId, contentId, operationCallback, v);
        });

        ViewUtils.setupKeyboardDismissal();
    }

    private void onNavigationClick(View v) {
        navigateBack();
    }

    /**
     * The button is disabled first so further taps do nothing until onFailure re-enables it. If
     * neither id pattern matches, for example when both ids are positive, no request is made and
     * the button stays disabled.
     */
    private void submit(ImageButton sendBtnIB, int contentCommentId, int contentReplyId, int contentId,
                        CommentRepository.OperationCallback operationCallback, View v) {
        sendBtnIB.setEnabled(false);
        ViewUtils.hideKeyboard(replyInput);

        String replyMessage = replyInput.getText().toString();

        // Exactly one of the two ids identifies the edited entry: a comment or a reply
        if (contentReplyId == 0 && contentCommentId > 0) {
            // Example: commentId 12 and replyId 0 send the text to rateComment for comment 12.
            CommentRepository.getInstance().rateComment(contentId, contentCommentId, replyMessage, operationCallback);
        } else if (contentCommentId == 0 && contentReplyId > 0) {
            // Example: commentId 0 and replyId 7 pass 7 to flagComment as the target id.
            CommentRepository.getInstance().flagComment(contentId, contentReplyId, replyMessage, operationCallback);
        }
    }

    /**
     * Returns without action once detached, because getActivity is then null. Otherwise it hides
     * the keyboard before triggering back so the keyboard does not stay over the previous screen.
     */
    void navigateBack() {
        Activity activity = getActivity();
        if (activity == null)
            return;

        ViewUtils.hideKeyboard(replyInput);
        activity.onBackPressed();
    }

    /**
     * 0 gives an empty label so the checkbox shows no number; 5 gives "5".
     */
    private String formatLikeCount(int likeCount) {
        if(likeCount == 0)
            return "";

        return String.valueOf(likeCount);
    }

    /**
     * A timestamp that fails to parse is logged and leaves the date label empty instead of
     * aborting view setup.
     */
    private String formatDate(String date) {
        String formattedDate = "";

        try {
            formattedDate = toRelativeTime(date);
        } catch (ParseException e) {
            Logger.logError(e);
        }

        return formattedDate;
    }

    /**
     * The reference is reset to now on each call, so the phrase is measured from when the view is
     * built rather than from when the fragment was created.
     */
    private String toRelativeTime(String dateStr) throws ParseException {
        Date date = dateFormat.parse(dateStr);

        Date localDate = new Date();
        prettyTime.setReference(localDate);

        return prettyTime.format(date);
    }
}
