/*
 * Shows a compose screen for commenting on a content item, headed by its thumbnail, its title and
 * a relative posting time. newInstance stores the content id, thumbnail URL, title and timestamp
 * in the arguments, and onViewCreated reads them back to fill the header and wire the send button.
 * Sending posts the message through CommentRepository. Success tells the host through
 * CommentListChangedCallback and pops back, while failure re-enables sending and shows a snackbar.
 * The host is captured at attach time and must implement that callback.
 */
package com.app.comroads.comroads.ui.screens.feed.comments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.comments.CommentRepository;
import com.app.comroads.comroads.ui.screens.feed.CommentListChangedCallback;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.ViewUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import logging.core.Logger;
import org.ocpsoft.prettytime.PrettyTime;

public class AddCommentFragment extends Fragment {
    CommentListChangedCallback listener;
    private EditText messageField;
    /**
     * Parses the incoming timestamp as a UTC wall-clock value; the US locale keeps digit parsing
     * independent of the device language.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Formats parsed dates as relative phrases; its reference instant is reset to now on every
     * parse.
     */
    private PrettyTime prettyTime = new PrettyTime();

    /**
     * All values go into the arguments bundle so they survive fragment recreation; these keys must
     * match the ones read in onViewCreated.
     */
    public static AddCommentFragment newInstance(int contentId, String thumbUrl, String title, String date) {
        AddCommentFragment addCommentFragment = new AddCommentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("contentId", contentId);
        bundle.putString("thumburl", thumbUrl);
        bundle.putString("title", title);
        bundle.putString("date", date);
        addCommentFragment.setArguments(bundle);
        return addCommentFragment;
    }

    public AddCommentFragment() {
        // UTC is set in the constructor, before any parse, so the timestamp is not read in the
        // device time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    /**
     * Both onAttach overloads lead here. A host that does not implement CommentListChangedCallback
     * makes attach throw, so listener is set once attached.
     */
    private void attachListener(Context context) {
        if (context instanceof CommentListChangedCallback) {
            listener = (CommentListChangedCallback) context;
        } else {
            throw new IllegalArgumentException(context.getClass().getSimpleName() +
                    " must implement CommentListChangedCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content_details_add_comment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        final int contentId = bundle.getInt("contentId");
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.fragment_content_details_add_comment_toolbar);
        toolbar.setNavigationOnClickListener(v -> onNavigateBack(v));
        ImageView videoThumb = (ImageView) view.findViewById(R.id.fragment_content_details_add_comment_video_thumbIV);
        // Glide loads the thumbnail with a crossfade, showing the placeholder drawable both while
        // loading and when the load fails.
        Glide.with(videoThumb).load(bundle.getString("thumburl")).apply(RequestOptions.placeholderOf(R.drawable.ic_feed_placeholder)
                .error(R.drawable.ic_feed_placeholder)).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(videoThumb);
        TextView videoTv = (TextView) view.findViewById(R.id.fragment_content_details_add_comment_titleTV);
        videoTv.setText(bundle.getString("title"));
        TextView dateTV = (TextView) view.findViewById(R.id.fragment_content_details_add_comment_dateTV);
        // A timestamp that fails to parse leaves the date text empty instead of crashing.
        dateTV.setText(formatDate(bundle.getString("date")));
        final ImageButton sendButton = (ImageButton) view.findViewById(R.id.fragment_content_details_reply_new_message_sendIB);
        messageField = (EditText) view.findViewById(R.id.fragment_content_details_reply_new_messageET);

        // The button and root view are passed along so the failure path can re-enable the button
        // and anchor its snackbar.
        sendButton.setOnClickListener(v -> submitComment(sendButton, contentId, view, v));
        ViewUtils.afterViewCreated();
    }

    private void onNavigateBack(View v) {
        goBack();
    }

    private void submitComment(final ImageButton sendButton, int contentId, final View view, View v) {
        Analytics.getInstance().trackFeedComment();
        // Disabled before the request so repeated taps cannot post the message twice. Only the
        // failure path enables it again, since success leaves the screen.
        sendButton.setEnabled(false);
        // Posts the text exactly as entered, with no checks in this method.
        String message = messageField.getText().toString();
        CommentRepository.getInstance().postComment(contentId, message, new CommentRepository.OperationCallback() {
            @Override
            public void onSuccess() {
                // The host is told first so it can refresh its comment list; then the fragment
                // leaves.
                listener.onCommentListChanged();
                goBack();
            }

            @Override
            public void onFailure() {
                Analytics.getInstance().trackFeedServerError();
                sendButton.setEnabled(true);
                Snackbar.make(view, R.string.fragment_content_details_add_comment_failure, Snackbar.LENGTH_LONG).show();
            }
        });
        // Hides the keyboard right after the request is issued, without waiting for its result.
        ViewUtils.hideKeyboardFrom(messageField);
    }

    void goBack() {
        // A null activity means the fragment is no longer attached, for example when the post
        // completes after the user has left.
        Activity activity = getActivity();
        if (activity == null)
            return;

        ViewUtils.hideKeyboardFrom(messageField);
        // Leaves through the activity's back handling, the same path as a back press.
        activity.onBackPressed();
    }

    /**
     * Returns an empty string when the timestamp cannot be parsed, logging the ParseException
     * instead of passing it on.
     */
    private String formatDate(String date) {
        String result = "";
        try {
            result = parseDate(date);
        } catch (ParseException e) {
            Logger.error(e);
        }
        return result;
    }

    private String parseDate(String date) throws ParseException {
        Date d1 = dateFormat.parse(date);
        // Setting the reference to now makes the phrase relative to the moment of display; a
        // timestamp three hours old renders as PrettyTime's phrase for three hours ago.
        prettyTime.setReference(new Date());
        return prettyTime.format(d1);
    }
}
