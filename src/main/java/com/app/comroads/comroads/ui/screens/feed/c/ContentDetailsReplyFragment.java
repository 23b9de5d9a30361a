/*
 * Shows one feed entry with an empty text box and sends the typed message through the comment
 * repository. newInstance stores the entry's fields as arguments; onViewCreated reads them, fills
 * the header views and wires the send button to submit. The host activity must implement
 * CommentListChangedCallback; attach time enforces this, and the host is told after a successful
 * send before the activity's back navigation runs. Each send is recorded in analytics, and each
 * failure reported by the repository is too. Dates are UTC timestamp strings shown as phrases
 * relative to now.
 */
package com.app.comroads.comroads.ui.screens.feed.c;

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
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.ViewUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import logging.core.Logger;

import org.ocpsoft.prettytime.PrettyTime;

public class ContentDetailsReplyFragment extends Fragment {

    private EditText replyInput;
    /**
     * One parser shared by every formatDate call; the constructor fixes its zone to UTC.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private PrettyTime prettyTime = new PrettyTime();
    /**
     * Set during attach by setCallback; onSuccess calls it so the host can reload its list.
     */
    CommentListChangedCallback callback;

    public ContentDetailsReplyFragment() {
        // Stored timestamps are read as UTC; otherwise the device zone offset would skew the
        // relative phrase.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * author is always stored empty, replyId comes from the item's category count and date from
     * its originator value. The zero or non-zero pattern of commentId and replyId chooses the
     * repository call in submit.
     */
    public static ContentDetailsReplyFragment newInstance(int contentId, VideoItem contentCommentRes) {
        ContentDetailsReplyFragment f = new ContentDetailsReplyFragment();
        Bundle args = new Bundle();
        args.putInt("contentId", contentId);
        args.putInt("commentId", contentCommentRes.getId());
        args.putInt("replyId", contentCommentRes.getCategoryCount());
        args.putString("content", contentCommentRes.getTitle());
        args.putString("author", "");
        args.putString("date", contentCommentRes.getOriginator());
        args.putBoolean("liked", contentCommentRes.isLiked());
        args.putInt("likedCount", contentCommentRes.getLikeCount());
        f.setArguments(args);
        return f;
    }

    /**
     * Both overloads delegate to setCallback so the host check happens whichever one the framework
     * calls.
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
     * An IllegalArgumentException naming the host class is thrown when the interface is missing,
     * surfacing the problem at attach instead of after a send.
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
        return inflater.inflate(R.layout.fragment_content_details_reply, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // A missing key reads as 0, which submit treats as "not this kind of target".
        final int contentCommentId = args.getInt("commentId");
        final int contentReplyId = args.getInt("replyId");
        final int contentId = args.getInt("contentId");

        Toolbar toolbar = view.findViewById(R.id.fragment_content_details_reply_toolbar);
        toolbar.setNavigationOnClickListener((v) -> onNavigationClick(v));

        TextView contentTV = view.findViewById(R.id.fragment_content_details_reply_contentTV);
        contentTV.setText(args.getString("content"));

        TextView authorTV = view.findViewById(R.id.fragment_content_details_reply_authorTV);
        authorTV.setText(args.getString("author"));

        TextView dateTV = view.findViewById(R.id.fragment_content_details_reply_dateTV);
        dateTV.setText(formatDate(args.getString("date")));

        CheckBox likeBtnCB = view.findViewById(R.id.fragment_content_details_reply_like_btnCB);
        likeBtnCB.setChecked(args.getBoolean("liked"));
        likeBtnCB.setText(formatLikeCount(args.getInt("likedCount")));

        ImageButton sendBtnIB = view.findViewById(R.id.fragment_content_details_reply_new_message_sendIB);
        // Unlike the edit screen, the input starts empty.
        replyInput = view.findViewById(R.id.fragment_content_details_reply_new_messageET);

        // On failure the error is tracked, the send button is re-enabled and a long Snackbar
        // appears, with the typed text kept. On success the host refreshes and the screen closes.
        CommentRepository.OperationCallback operationCallback = new CommentRepository.OperationCallback() {
            @Override
            public void onSuccess() {
                callback.onCommentListChanged();
                navigateBack();
            }

            @Override
            public void onFailure() {
                Analytics.getInstance().trackFeedServerError();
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
     * Disabling first blocks repeat taps until onFailure re-enables the button. trackFeedReply
     * runs before the id check, so a tap counts even when no request follows. With both ids
     * positive or both zero, nothing is sent and the button stays disabled.
     */
    private void submit(ImageButton sendBtnIB, int contentCommentId, int contentReplyId, int contentId,
                        CommentRepository.OperationCallback operationCallback, View v) {
        sendBtnIB.setEnabled(false);
        ViewUtils.hideKeyboard(replyInput);

        String replyMessage = replyInput.getText().toString();

        Analytics.getInstance().trackFeedReply();

        // Exactly one of the two ids identifies the target: a comment or a reply
        if (contentCommentId > 0 && contentReplyId == 0) {
            // Example: commentId 12 and replyId 0 pass 12 to replyToComment.
            CommentRepository.getInstance().replyToComment(contentId, contentCommentId, replyMessage, operationCallback);
        } else if (contentCommentId == 0 && contentReplyId > 0) {
            // Example: commentId 0 and replyId 7 pass 7 to editComment.
            CommentRepository.getInstance().editComment(contentId, contentReplyId, replyMessage, operationCallback);
        }
    }

    /**
     * Does nothing once detached, since getActivity returns null then. Otherwise the keyboard is
     * hidden before the back press so it does not cover the previous screen.
     */
    void navigateBack() {
        Activity activity = getActivity();
        if (activity == null)
            return;

        ViewUtils.hideKeyboard(replyInput);
        activity.onBackPressed();
    }

    /**
     * A count of 0 becomes an empty label; 3 becomes "3".
     */
    private String formatLikeCount(int likeCount) {
        if(likeCount == 0)
            return "";

        return String.valueOf(likeCount);
    }

    /**
     * Unparseable input is logged and yields an empty string, so one malformed date does not break
     * view setup.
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
     * The reference is reset to now on each call, so the relative phrase reflects the moment the
     * view is built.
     */
    private String toRelativeTime(String dateStr) throws ParseException {
        Date date = dateFormat.parse(dateStr);

        Date localDate = new Date();
        prettyTime.setReference(localDate);

        return prettyTime.format(date);
    }
}
