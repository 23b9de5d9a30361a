/*
 * Shows one feed video with an IjkMediaPlayer and its comment thread below, and lets signed-in
 * users like the video, like comments, reply to, edit and delete comments, and post new ones.
 * start() packs the content's fields into intent extras, and onCreate reads them back, binds views
 * and applies the constraint set for the current orientation. It then registers a surface
 * callback, which builds and starts the player, and requests the comments. The player field, the
 * seeking flag and one handler-driven progress loop are shared by the playback controls, the
 * lifecycle methods and updateProgress. Like actions change the UI first and revert it in the
 * repository's failure callbacks; guests (web id not above zero) get a registration prompt
 * instead.
 */
package com.app.comroads.comroads.ui.screens.feed.contentDetails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Group;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.comments.CommentRepository;
import com.app.comroads.comroads.domain.comments.Content;
import com.app.comroads.comroads.domain.comments.VideoItem;
import com.app.comroads.comroads.ui.customUi.surfaceViewExt.SurfaceViewExt;
import com.app.comroads.comroads.ui.screens.convertGuest.ConvertGuestActivity;
import com.app.comroads.comroads.ui.screens.feed.CommentListChangedCallback;
import com.app.comroads.comroads.ui.screens.feed.DeleteConfirmationDialogFragment;
import com.app.comroads.comroads.ui.screens.feed.MustRegisterDialogFragment;
import com.app.comroads.comroads.ui.screens.feed.comments.AddCommentFragment;
import com.app.comroads.comroads.ui.screens.feed.b.ContentDetailsEditFragment;
import com.app.comroads.comroads.ui.screens.feed.c.ContentDetailsReplyFragment;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.DisplayUtils;
import com.app.comroads.comroads.utils.ViewUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Receives callbacks from the comment adapter (like, reply, edit, delete), the delete-confirmation
 * dialog, the must-register dialog and the fragments that report comment-list changes.
 */
public class ContentDetailsActivity extends AppCompatActivity
        implements CommentListChangedCallback,
                   DeleteConfirmationDialogFragment.DeleteConfirmedCallback, CommentAdapter.CommentActionListener,
                   MustRegisterDialogFragment.MustRegisterCallback {
    ConstraintLayout rootLayout;
    /**
     * Set in surfaceCreated and handed to every player that playVideo builds, so the player always
     * needs a surface to exist first.
     */
    Surface surface;
    /**
     * Null until the first surfaceCreated, replaced on each playVideo call, and set back to null
     * in onDestroy; updateProgress and toggleControls check for null.
     */
    IjkMediaPlayer player;
    String videoUrl;
    CheckBox likeCheckBox;
    TextView likeCountView;
    /**
     * True while the user drags the seek bar, so updateProgress shows the thumb position instead
     * of overwriting it with the player position.
     */
    boolean seeking;
    /**
     * Both sets are cloned from the portrait and landscape layouts in onCreate; applyOrientation
     * swaps them onto rootLayout without inflating the layout again.
     */
    private ConstraintSet portraitConstraints = new ConstraintSet();
    private ConstraintSet landscapeConstraints = new ConstraintSet();
    /**
     * Parses the post-date extra; the constructor sets its time zone to UTC.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private PrettyTime prettyTime = new PrettyTime();
    private Handler handler;
    /**
     * Kept as one instance so that handler.removeCallbacks in onPause and updateProgress removes
     * the exact Runnable that was posted; a fresh method reference would not match.
     */
    private Runnable progressUpdater;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private SurfaceViewExt playerView;
    private ImageView playPauseView;
    private ProgressBar loadingBar;
    private Group overlayGroup;
    private TextView currentTimeView;
    private TextView fullTimeView;
    private SeekBar progressBar;
    private ImageButton fullscreenButton;
    private TextView likeDateView;
    private TextView viewCountView;
    private ImageButton shareButton;
    private RecyclerView commentsList;
    private TextView commentsCountView;
    private ProgressBar deleteProgress;
    private TextView newMessageView;
    private ImageView newMessageSendView;
    /**
     * -1 when the extra is missing, and loadComments then makes no request because it only runs
     * for positive ids.
     */
    private int videoId;
    private String thumbUrl;
    private String videoDate;
    private String videoName;
    /**
     * The activity is the adapter's action listener, so row clicks come back to onLikeClicked,
     * onReplyClicked, onEditClicked and onDeleteClicked.
     */
    CommentAdapter commentsAdapter = new CommentAdapter(this);

    /**
     * The handler is built with no argument, so it posts to the looper of the thread creating the
     * activity, which is the main thread for activities the framework starts.
     */
    public ContentDetailsActivity() {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        handler = new Handler();
        progressUpdater = this::updateProgress;
        preparedListener = this::onPrepared;
        errorListener = this::onPlayerError;
    }

    /**
     * Records a play event, then stores each Content field under a string key; onCreate and
     * setupComments read the same keys back, so a key changed here must change there too.
     */
    public static void start(Activity activity, Content video) {
        Analytics.getInstance().trackFeedPlay();
        Intent intent = new Intent(activity, ContentDetailsActivity.class);
        intent.putExtra("com.app.comroads.comroadsfeed_video_url", video.getVideoUrl());
        intent.putExtra("com.app.comroads.comroadsfeed_video_name", video.getTitle());
        intent.putExtra("com.app.comroads.comroadsfeed_video_id", video.getContentId());
        intent.putExtra("com.app.comroads.comroadsfeed_video_views", video.getViewsCount());
        intent.putExtra("com.app.comroads.comroadsfeed_video_date", video.getPostDate());
        intent.putExtra("com.app.comroads.comroadsthumb_url", video.getThumbUrl());
        intent.putExtra("com.app.comroads.comroadsoriginator", video.getOriginator());
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_details);
        // Runs after setContentView so that rootLayout exists; the landscape set comes from a
        // separate layout file that is never inflated, only used for its constraints.
        portraitConstraints.clone(this, R.layout.activity_content_details);
        landscapeConstraints.clone(this, R.layout.activity_content_details_land);
        videoId = getIntent().getIntExtra("com.app.comroads.comroadsfeed_video_id", -1);
        thumbUrl = getIntent().getStringExtra("com.app.comroads.comroadsthumb_url");
        videoDate = getIntent().getStringExtra("com.app.comroads.comroadsfeed_video_date");
        videoName = getIntent().getStringExtra("com.app.comroads.comroadsfeed_video_name");
        videoUrl = getIntent().getStringExtra("com.app.comroads.comroadsfeed_video_url");
        // The native player libraries must be loaded before playVideo creates the first
        // IjkMediaPlayer.
        IjkMediaPlayer.loadLibrariesOnce(null);
        // Order matters: views must be bound before anything else, and setupToolbar must set
        // actionBar before applyOrientation shows or hides it. Playback only begins later, in
        // surfaceCreated, and comments are requested after the adapter is attached.
        bindViews();
        setupToolbar();
        updateOrientationState();
        setupSurface();
        setupListeners();
        setupComments();
        loadComments();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the matching constraint set whenever the activity receives the configuration
        // change itself.
        applyOrientation(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses playback and stops the progress loop; onPostResume restarts the loop but does not
        // resume playback.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Restarts the 100 ms progress loop, which updateProgress keeps alive only while a player
        // exists and the overlay is visible.
        updateProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops and releases the native player, then clears the field so later calls of
        // updateProgress or toggleControls do nothing.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    @Override
    public void onLikeClicked(final VideoItem video) {
        if (AppPreferences.getInstance().getWebId() > 0) {
            video.getLikeCount();
            // The flag passed is the state being moved to: true when a not-yet-liked comment is
            // clicked.
            Analytics.getInstance().trackFeedCommentLike(!video.isLiked());
            if (!video.isLiked()) {
                commentsAdapter.markLiked(video);
                if (video.isRoot()) {
                    CommentRepository.getInstance().deleteComment(video, new CommentRepository.CommentDeleteCallback() {
                        @Override
                        public void onSuccess(VideoItem video) {

                        }

                        @Override
                        public void onFailure(VideoItem video) {
                            Analytics.getInstance().trackFeedServerError();
                            commentsAdapter.markUnliked(video);
                            Snackbar.make(rootLayout,
                                    R.string.activity_content_details_like_communication_error,
                                    Snackbar.LENGTH_SHORT).show();
                        }
                    });
                } else if (video.isLeaf() || video.hasChildren()) {
                    CommentRepository.getInstance().dislikeComment(video, new CommentRepository.CommentDislikeCallback() {
                        @Override
                        public void onSuccess(VideoItem video) {

                        }

                        @Override
                        public void onFailure(VideoItem video) {
                            Analytics.getInstance().trackFeedServerError();
                            commentsAdapter.markUnliked(video);
                            Snackbar.make(rootLayout,
                                    R.string.activity_content_details_like_communication_error,
                                    Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                commentsAdapter.markUnliked(video);
                if (video.isRoot()) {
                    CommentRepository.getInstance().likeComment(video, new CommentRepository.CommentLikeCallback() {
                        @Override
                        public void onSuccess(VideoItem video) {

                        }

                        @Override
                        public void onFailure(VideoItem video) {
                            Analytics.getInstance().trackFeedServerError();
                            commentsAdapter.markLiked(video);
                            Snackbar.make(rootLayout,
                                    R.string.activity_content_details_unlike_communication_error,
                                    Snackbar.LENGTH_SHORT).show();
                        }

                    });
                } else if (video.isLeaf() || video.hasChildren()) {
                    CommentRepository.getInstance().reportComment(video, new CommentRepository.CommentCallback() {
                        @Override
                        public void onSuccess(VideoItem video) {

                        }

                        @Override
                        public void onFailure(VideoItem video) {
                            Analytics.getInstance().trackFeedServerError();
                            commentsAdapter.markLiked(video);
                            Snackbar.make(rootLayout,
                                    R.string.activity_content_details_unlike_communication_error,
                                    Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } else {
            showLoginPrompt();
        }
    }

    @Override
    public void onReplyClicked(VideoItem videoItem) {
        // Playback is paused before the guest check, so guests who are shown the register prompt
        // also find the video paused.
        player.pause();
        if (AppPreferences.getInstance().getWebId() > 0) {
            ContentDetailsReplyFragment fragment = ContentDetailsReplyFragment.newInstance(videoId, videoItem);

            // The reply fragment is added over the activity's container and pushed on the back
            // stack, so Back removes it; the four fade animations cover entering, exiting and both
            // pop directions.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .addToBackStack("ReplyFragment")
                    .add(R.id.activity_content_details_containerFL, fragment,
                            "ReplyFragment")
                    .commit();
        } else {
            showLoginPrompt();
        }
    }

    @Override
    public void onEditClicked(VideoItem videoItem) {

        // Unlike reply and add-comment, there is no guest check here, and the edit fragment uses
        // the same tag and back-stack name as the reply fragment.
        ContentDetailsEditFragment fragment = ContentDetailsEditFragment.newInstance(videoId, videoItem);

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .addToBackStack("ReplyFragment")
                .add(R.id.activity_content_details_containerFL, fragment,
                        "ReplyFragment")
                .commit();
    }

    @Override
    public void onDeleteClicked(VideoItem videoItem) {
        // The dialog is shown through showIfStarted with the current lifecycle state; on
        // confirmation it calls back into onDeleteConfirmed.
        DeleteConfirmationDialogFragment.showIfStarted(getLifecycle().getCurrentState(), getSupportFragmentManager(),
                videoItem.getId(), videoItem.getCategoryCount());
    }

    @Override
    public void onDeleteConfirmed(int commentId, int liveFeedId) {
        CommentRepository.OperationCallback callback = new CommentRepository.OperationCallback() {
            @Override
            public void onSuccess() {
                commentsAdapter.setComments(Collections.<VideoItem>emptyList());
                loadComments();
            }

            @Override
            public void onFailure() {
                deleteProgress.setVisibility(View.GONE);
                Snackbar.make(rootLayout, R.string.activity_content_details_delete_communication_error,
                        Snackbar.LENGTH_SHORT)
                        .show();
            }
        };
        deleteProgress.setVisibility(View.VISIBLE);
        // Exactly one of the two ids is set, depending on what is being deleted
        if (commentId > 0 && liveFeedId == 0) {
            CommentRepository.getInstance().setRating(videoId, commentId, callback);
        } else if (commentId == 0 && liveFeedId > 0) {
            CommentRepository.getInstance().clearRating(videoId, liveFeedId, callback);
        }
    }

    @Override
    public void onCommentListChanged() {
        loadComments();
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.activity_content_details_rootCL);
        toolbar = findViewById(R.id.activity_content_details_app_bar);
        playerView = findViewById(R.id.activity_content_details_playerSV);
        playPauseView = findViewById(R.id.activity_content_details_play_pauseIV);
        loadingBar = findViewById(R.id.activity_content_details_loadPB);
        overlayGroup = findViewById(R.id.activity_content_details_overlay_group);
        currentTimeView = findViewById(R.id.activity_content_details_current_timeTV);
        fullTimeView = findViewById(R.id.activity_content_details_full_timeTV);
        progressBar = findViewById(R.id.activity_content_details_time_progressSB);
        fullscreenButton = findViewById(R.id.activity_content_details_fullscreenIB);
        likeCheckBox = findViewById(R.id.activity_content_details_likeCB);
        likeCountView = findViewById(R.id.activity_content_details_like_countTV);
        likeDateView = findViewById(R.id.activity_content_details_like_dateTV);
        viewCountView = findViewById(R.id.activity_content_details_view_countTV);
        shareButton = findViewById(R.id.activity_content_details_shareIB);
        commentsCountView = findViewById(R.id.activity_content_details_comments_countTV);
        commentsList = findViewById(R.id.activity_content_details_commentsRV);
        deleteProgress = findViewById(R.id.activity_content_details_delete_progress_bar);
        newMessageView = findViewById(R.id.activity_content_details_new_messageTV);
        newMessageSendView = findViewById(R.id.activity_content_details_new_message_sendIV);
    }

    private void setupToolbar() {
        // getSupportActionBar returns the toolbar set just before, and applyOrientation later
        // relies on actionBar.
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle(videoName);
    }

    private void updateOrientationState() {
        applyOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Landscape also hides the delete progress bar, the action bar and the soft keyboard. Portrait
     * shows only the action bar again, and the progress bar stays hidden until the next load.
     */
    private void applyOrientation(boolean isPortrait) {
        if (isPortrait) {
            portraitConstraints.applyTo(rootLayout);
            actionBar.show();
        } else {
            landscapeConstraints.applyTo(rootLayout);
            deleteProgress.setVisibility(View.GONE);
            actionBar.hide();
            ViewUtils.hideKeyboard(this);
        }
    }

    private void setupSurface() {
        // Each surfaceCreated call stores the new surface and calls playVideo, which releases any
        // earlier player and builds a new one, so playback starts again from the beginning.
        playerView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surface = holder.getSurface();
                playVideo(videoUrl);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
    }

    private void setupListeners() {
        playPauseView.setOnClickListener(this::togglePlayPause);
        // While dragging, seeking stops updateProgress from moving the thumb. On release the
        // player seeks to the thumb value, which is in milliseconds because updateProgress sets
        // the bar's max to the duration in ms.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                player.seekTo(seekBar.getProgress());
                seeking = false;
                updateProgress();
            }
        });
        fullscreenButton.setOnClickListener(this::toggleFullscreen);
        getWindow().getDecorView()
                .setOnSystemUiVisibilityChangeListener(this::onSystemUiVisibilityChanged);
        playerView.setOnClickListener(this::toggleControls);
        shareButton.setOnClickListener(this::shareVideo);
        likeCheckBox.setOnClickListener(this::toggleLike);
        View.OnClickListener addCommentListener = this::openAddComment;
        newMessageView.setOnClickListener(addCommentListener);
        newMessageSendView.setOnClickListener(addCommentListener);
    }

    private void togglePlayPause(View view) {
        // The selected state of the button means paused: it is flipped first, and the new state
        // decides between pause and start.
        playPauseView.setSelected(!playPauseView.isSelected());
        if (playPauseView.isSelected()) {
            player.pause();
        } else {
            player.start();
        }
    }

    private void toggleFullscreen(View view) {
        // The selected state follows the fullscreen system-UI flag through
        // onSystemUiVisibilityChanged. Leaving fullscreen only clears the flags and does not force
        // portrait.
        if (fullscreenButton.isSelected()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            // Forces landscape and hides the status and navigation bars with sticky immersive
            // mode. After 2000 ms restoreOrientation gives control back to the sensor, so the
            // device can be turned back to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    );
            // Hand orientation back to the sensor once the rotation has happened
            handler.postDelayed(this::restoreOrientation, 2000);
        }
    }

    private void restoreOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private void onSystemUiVisibilityChanged(int visibility) {
        // Keeps the fullscreen button in step with the real flag, including when the system bars
        // come back without the button being pressed.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            fullscreenButton.setSelected(false);
        } else {
            fullscreenButton.setSelected(true);
        }
    }

    private void toggleControls(View view) {
        // Does nothing before a player exists. Showing the controls restarts the progress loop;
        // hiding them lets it end, because updateProgress only reposts while the overlay group is
        // visible.
        if (player != null) {
            if (playPauseView.getVisibility() == View.VISIBLE) {
                playPauseView.setVisibility(View.GONE);
                overlayGroup.setVisibility(View.GONE);
            } else {
                playPauseView.setVisibility(View.VISIBLE);
                overlayGroup.setVisibility(View.VISIBLE);
                updateProgress();
            }
        }
    }

    private void shareVideo(View view) {
        Analytics.getInstance().trackFeedShare(true);
        // Shares the video URL as plain text through the system chooser.
        ShareCompat.IntentBuilder.from(this).setType("text/plain")
                .setChooserTitle(R.string.feed_share_chooser_title)
                .setSubject(getString(R.string.feed_share_message_subject))
                .setText(videoUrl)
                .startChooser();
    }

    private void toggleLike(View view) {
        // The checkbox has already toggled itself when this listener runs, so isChecked is the new
        // state. The checkbox is disabled until the request returns, and the count changes at
        // once: "3" becomes "4" on checking. A failure recomputes from the current text (4 - 1 =
        // 3) and restores the box.
        if (AppPreferences.getInstance().getWebId() > 0) {
            likeCheckBox.setEnabled(false);
            Analytics.getInstance().trackFeedLike(true, likeCheckBox.isChecked());
            // Empty text counts as zero, so the first like turns "" into "1", and unliking back
            // down to zero shows an empty label.
            int count = countOf(likeCountView);
            if (likeCheckBox.isChecked()) {
                count++;
                // A checked box sends toggleVote, and an unchecked box sends toggleReaction, each
                // with its own rollback.
                CommentRepository.getInstance().toggleVote(videoId, new CommentRepository.CommentIdCallback() {
                    @Override
                    public void onSuccess(int id) {
                        likeCheckBox.setEnabled(true);
                    }

                    @Override
                    public void onFailure(int id) {
                        Analytics.getInstance().trackFeedServerError();
                        likeCheckBox.setChecked(false);
                        likeCheckBox.setEnabled(true);
                        int count = countOf(likeCountView) - 1;
                        likeCountView.setText(count > 0 ? String.valueOf(count) : "");
                        Snackbar.make(rootLayout, R.string.activity_content_details_like_communication_error,
                                Snackbar.LENGTH_SHORT)
                                .show();
                    }
                });
            } else {
                count--;
                CommentRepository.getInstance().toggleReaction(videoId, new CommentRepository.CommentIdListener() {
                    @Override
                    public void onSuccess(int id) {
                        likeCheckBox.setEnabled(true);
                    }

                    @Override
                    public void onFailure(int id) {
                        Analytics.getInstance().trackFeedServerError();
                        likeCheckBox.setChecked(true);
                        likeCheckBox.setEnabled(true);
                        int count = countOf(likeCountView) + 1;
                        likeCountView.setText(count > 0 ? String.valueOf(count) : "");
                        Snackbar.make(rootLayout, R.string.activity_content_details_unlike_communication_error,
                                Snackbar.LENGTH_SHORT)
                                .show();
                    }
                });
            }

            likeCountView.setText(count > 0 ? String.valueOf(count) : "");
        } else {
            // Guests have the checkbox's own toggle undone before the register prompt appears.
            likeCheckBox.setChecked(!likeCheckBox.isChecked());
            showLoginPrompt();
        }
    }

    private void openAddComment(View view) {
        player.pause();
        if (AppPreferences.getInstance().getWebId() > 0) {
            AddCommentFragment fragment = AddCommentFragment.newInstance(videoId, thumbUrl, videoName, videoDate);

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .addToBackStack("AddCommentFragment")
                    .add(R.id.activity_content_details_containerFL, fragment,
                            "AddCommentFragment")
                    .commit();
        } else {
            showLoginPrompt();
        }
    }

    /**
     * Empty text gives 0; any other text must be a plain integer or parseInt throws
     * NumberFormatException.
     */
    int countOf(TextView view) {
        final String countValue = view.getText().toString();
        return countValue.length() > 0 ? Integer.parseInt(countValue) : 0;
    }

    private void setupComments() {
        Intent intent = getIntent();
        // The date and the view count come from the extras; a view count of 0 shows an empty
        // label.
        likeDateView.setText(formatDate(videoDate));
        viewCountView.setText(viewsText(this, intent.getIntExtra("com.app.comroads.comroadsfeed_video_views", 0)));
        commentsList.setLayoutManager(new LinearLayoutManager(this));
        commentsList.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Leaf comments are indented 32 dp and comments with children 56 dp on the leading
            // side, and any other comment gets no offset. isLtr is read once from the default
            // locale when the decoration is created.
            private int smallOffset = (int) DisplayUtils.dpToPx(32);
            private int largeOffset = (int) DisplayUtils.dpToPx(56);

            boolean isLtr = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR;

            // Replies are indented on the leading side, deeper replies further
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                VideoItem comment = commentsAdapter.getComment(position);
                if (comment.isLeaf()) {
                    if (isLtr) {
                        outRect.left = smallOffset;
                    } else {
                        outRect.right = smallOffset;
                    }
                } else if (comment.hasChildren()) {
                    if (isLtr) {
                        outRect.left = largeOffset;
                    } else {
                        outRect.right = largeOffset;
                    }
                }
            }
        });
        commentsList.setAdapter(commentsAdapter);
    }

    private void loadComments() {
        // Reuses deleteProgress as the loading indicator; onCommentsLoaded hides it again.
        if (videoId > 0) {
            deleteProgress.setVisibility(View.VISIBLE);
            CommentRepository.getInstance()
                    .loadComments(videoId, this::onCommentsLoaded);
        }
    }

    /**
     * Applies the video's liked state and vote count (0 shown as empty) along with the comment
     * list and the total comment count.
     */
    private void onCommentsLoaded(boolean liked, int liveContentVotesCount, List<VideoItem> comments, int commentsCount) {
        timber.log.Timber.d("Comments size: %d", comments.size());
        deleteProgress.setVisibility(View.GONE);
        likeCheckBox.setChecked(liked);
        likeCountView.setText(countText(liveContentVotesCount));
        commentsAdapter.setComments(comments);
        commentsCountView.setText(String.valueOf(commentsCount));
    }

    private String viewsText(Context context, int viewCount) {
        if (viewCount == 0) {
            return "";
        } else {
            // Any non-zero count is formatted through the views-count string resource.
            return context.getString(R.string.row_feed_item_views_count, viewCount);
        }
    }

    private String countText(int count) {
        if (count == 0) {
            return "";
        }
        return String.valueOf(count);
    }

    /**
     * A parse failure is logged and gives an empty label instead of throwing.
     */
    private String formatDate(String dateString) {
        String result = "";
        try {
            result = parseDate(dateString);
        } catch (ParseException e) {
            timber.log.Timber.e(e);
        }
        return result;
    }

    private String parseDate(String dateString) throws ParseException {
        // The string must match "yyyy-MM-dd HH:mm:ss" and is read as UTC. The reference is reset
        // to now on each call, so PrettyTime gives a phrase relative to the current moment.
        Date date = dateFormat.parse(dateString);
        prettyTime.setReference(new Date());
        return prettyTime.format(date);
    }

    /**
     * Converts milliseconds to mm:ss. For example, a duration of 125000 ms gives 125 s, which is 2
     * minutes and 125 - 120 = 5 seconds, shown as "02:05". Minutes are not capped at 59, so 3725 s
     * shows "62:05".
     */
    void updateProgress() {
        if (player != null) {
            long fullSeconds = player.getDuration() / 1000;
            long minutes = fullSeconds / 60;
            long seconds = fullSeconds - 60 * minutes;
            fullTimeView.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
            // Outside a drag the bar is set from the player, with max and progress in ms cast to
            // int. During a drag only the time label follows the thumb.
            if (!seeking) {
                long fullCurrentSeconds = player.getCurrentPosition() / 1000;
                long currentMinutes = fullCurrentSeconds / 60;
                long currentSeconds = fullCurrentSeconds - 60 * currentMinutes;
                currentTimeView.setText(String.format(Locale.US, "%02d:%02d", currentMinutes, currentSeconds));
                progressBar.setMax((int) player.getDuration());
                progressBar.setProgress((int) player.getCurrentPosition());
            } else {
                long fullCurrentSeconds = progressBar.getProgress() / 1000;
                long currentMinutes = fullCurrentSeconds / 60;
                long currentSeconds = fullCurrentSeconds - 60 * currentMinutes;
                currentTimeView.setText(String.format(Locale.US, "%02d:%02d", currentMinutes, currentSeconds));
            }
            if (overlayGroup.getVisibility() == View.VISIBLE) {
                // Removing before posting keeps a single 100 ms loop even when this is called from
                // several places, such as onPostResume, toggleControls and the seek bar.
                handler.removeCallbacks(progressUpdater);
                handler.postDelayed(progressUpdater, 100);
            }
        }
    }

    void playVideo(String url) {
        // The play button is hidden and the loading bar shown until buffering or preparation
        // reports back.
        playPauseView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        // Releases the earlier native player before the field is replaced, so each surface gets
        // only one live player.
        if (player != null) {
            player.release();
        }
        player = new IjkMediaPlayer();
        // Sets the ijk player options "mediacodec" and "framedrop" to 1 before the data source is
        // set.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        player.setOnPreparedListener(preparedListener);
        player.setOnBufferingUpdateListener(this::onBufferingUpdate);
        player.setOnSeekCompleteListener(ContentDetailsActivity::onSeekComplete);
        player.setOnErrorListener(errorListener);
        player.setSurface(surface);
        try {
            player.setDataSource(url);
            // Preparation is asynchronous; onPrepared starts playback. If setDataSource throws
            // IOException, the loading bar is hidden and no player callbacks follow.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            loadingBar.setVisibility(View.GONE);
        }

        updateProgress();
    }

    private void onBufferingUpdate(IMediaPlayer iMediaPlayer, int progress) {
        timber.log.Timber.d("onBufferingUpdate -> %d", progress);
        // A progress of 0 shows the loading bar and hides the play button. Any other value hides
        // the loading bar and gives the play button the overlay group's visibility.
        loadingBar.setVisibility(progress != 0 ? View.GONE : View.VISIBLE);
        playPauseView.setVisibility(progress != 0 ? overlayGroup.getVisibility() : View.GONE);
    }

    private static void onSeekComplete(IMediaPlayer iMediaPlayer) {
        timber.log.Timber.d("onSeekComplete");
    }

    private void onPrepared(IMediaPlayer iMediaPlayer) {
        timber.log.Timber.d("onPrepared");
        loadingBar.setVisibility(View.GONE);
        // Playback starts as soon as preparation ends, and the surface view is sized to the
        // video's own width and height.
        iMediaPlayer.start();
        playerView.setVisibility(View.VISIBLE);
        playerView.setVideoSize(iMediaPlayer.getVideoWidth(), iMediaPlayer.getVideoHeight());
    }

    private boolean onPlayerError(IMediaPlayer iMediaPlayer, int what, int extra) {
        loadingBar.setVisibility(View.GONE);
        timber.log.Timber.d("Error: %d : %d", what, extra);
        // Returning true reports the error to the player as handled; the loading bar is hidden and
        // the error codes are logged.
        return true;
    }

    private void showLoginPrompt() {
        // Shown through showIfStarted with the current lifecycle state; choosing to register comes
        // back through onRegisterRequested.
        MustRegisterDialogFragment.showIfStarted(getLifecycle().getCurrentState(), getSupportFragmentManager());
    }

    @Override
    public void onRegisterRequested() {
        ConvertGuestActivity.start(this);
    }
}
