/*
 * Hosts the paged feed screen. It gets a FeedPresenter through ViewModelProviders and observes its
 * paged list and idle signal to fill the RecyclerView and clear the loading indicators. The
 * adapter reports row taps back through onFeedAction, which opens details, toggles a like or asks
 * a guest to register, or shares the video URL. The screen also listens on RxBus for SD card
 * events and shows dialogs or a snackbar for them. Those subscriptions and the bottom navigation
 * helper are released in onDestroy. onCreate binds views before every setup step because each of
 * them uses the views.
 */
package com.app.comroads.comroads.ui.screens.feed.feedList;

import android.app.Activity;
import android.app.ActivityOptions;
import android.arch.paging.PagedList;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ShareCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.comments.Content;
import com.app.comroads.comroads.ui.drawerAndDialogs.NavigationDrawerController;
import com.app.comroads.comroads.ui.bottomNavigation.BottomNavigationPresenter;
import com.app.comroads.comroads.ui.customUi.bottomNavigation.BottomNavigationViewBehavior;
import com.app.comroads.comroads.ui.screens.FormatSdCardDialog;
import com.app.comroads.comroads.ui.screens.NoSpaceErrorDialog;
import com.app.comroads.comroads.ui.screens.convertGuest.ConvertGuestActivity;
import com.app.comroads.comroads.ui.screens.feed.ItemSpacingDecoration;
import com.app.comroads.comroads.ui.screens.feed.contentDetails.ContentDetailsActivity;
import com.app.comroads.comroads.ui.screens.feed.MustRegisterDialogFragment;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.PresenterFactory;
import com.app.comroads.comroads.utils.messages.RxBus;
import com.app.comroads.comroads.utils.messages.Placeholder;
import com.app.comroads.comroads.utils.messages.Result;
import com.app.comroads.comroads.utils.messages.ValueHolder;

public class FeedActivity extends AppCompatActivity
        implements FeedAdapter.FeedActionListener,
                   MustRegisterDialogFragment.MustRegisterCallback {

    /**
     * Obtained through ViewModelProviders in onCreate, so the same instance and its feed survive
     * configuration changes.
     */
    FeedPresenter              presenter;
    //UI
    private Toolbar                 toolbar;
    private CoordinatorLayout       rootLayout;
    private RecyclerView            recyclerView;
    private SwipeRefreshLayout      swipeRefresh;
    private ProgressBar             progressBar;
    //dependencies
    private FeedAdapter             feedAdapter = new FeedAdapter(this);
    /**
     * Holds the RxBus subscriptions made in subscribeEvents. They are disposed together in
     * onDestroy.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private NavigationDrawerController drawerHelper;
    private BottomNavigationPresenter bottomNavHelper;

    /**
     * NEW_TASK plus CLEAR_TASK drop the existing task, so the feed becomes the only activity in a
     * fresh task.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, FeedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Starts without clearing flags. It animates the bottom navigation view as a shared element
     * under the transition name from R.string.transition_bottom_bar.
     */
    public static void startWithTransition(Activity activity, BottomNavigationView bottomNavigationView) {
        Intent intent = new Intent(activity, FeedActivity.class);
        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity, bottomNavigationView, activity.getString(R.string.transition_bottom_bar));
        activity.startActivity(intent, options.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);
        // Must come before observeFeed, which reads the presenter's LiveData.
        presenter = ViewModelProviders.of(this, PresenterFactory.getInstance()).get(FeedPresenter.class);
        bindViews();
        setupToolbar();
        setupDrawer();
        setupBottomNavigation();
        setupRecycler();
        subscribeEvents();
        observeFeed();
    }

    private void bindViews() {
        toolbar = findViewById(R.id.activity_feed_toolbar);
        rootLayout = findViewById(R.id.activity_feed_rootCL);
        swipeRefresh = findViewById(R.id.activity_feed_refresherSRL);
        recyclerView = findViewById(R.id.activity_feed_feedRV);
        progressBar = findViewById(R.id.activity_feed_initial_loadPB);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A null title leaves the toolbar without title text.
            actionBar.setTitle((CharSequence) null);
        }
    }

    private void setupDrawer() {
        drawerHelper = NavigationDrawerController.create(findViewById(R.id.activity_feed_drawer))
                                                 .setUpToggle(this, toolbar);
    }

    private void setupBottomNavigation() {
        BottomNavigationView bottomNavigationView = findViewById(R.id.activity_feed_bottom_navigation);
        // The cast needs the bottom bar to be a direct child of a CoordinatorLayout. Its behavior
        // is then replaced with BottomNavigationViewBehavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomNavigationView.getLayoutParams();
        params.setBehavior(new BottomNavigationViewBehavior());
        // this::asHost gives the helper a way to get this activity as a FragmentActivity.
        bottomNavHelper = BottomNavigationPresenter.create(bottomNavigationView, this::asHost);
    }

    private void setupRecycler() {
        recyclerView.addItemDecoration(new ItemSpacingDecoration());
        final LinearLayoutManager layoutMgr = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutMgr);
        recyclerView.setAdapter(feedAdapter);
    }

    private void subscribeEvents() {
        // Each event class has one handler: ValueHolder opens the format dialog, Result shows the
        // outcome snackbar, and Placeholder shows the no-space dialog.
        disposables.addAll(
                RxBus.getInstance()
                     .observe(ValueHolder.class)
                     .subscribe(this::showFormatSdCardDialog),
                RxBus.getInstance()
                     .observe(Result.class)
                     .subscribe(this::showFormatResult),
                RxBus.getInstance()
                     .observe(Placeholder.class)
                     .subscribe(this::showFormatConfirm)
        );
    }

    private void showFormatSdCardDialog(ValueHolder valueHolder) {
        timber.log.Timber.d("Format Sd card message");
        // The current lifecycle state is passed along with the name, tag and info carried by the
        // event.
        FormatSdCardDialog.show(getLifecycle().getCurrentState(),
                valueHolder.getName(),
                valueHolder.getTag(),
                valueHolder.getInfo(),
                getSupportFragmentManager());
    }

    private void showFormatResult(Result result) {
        int messageRes = result.isSuccess()
                ? R.string.format_sd_card_result_success
                : R.string.format_sd_card_result_failure;
        // A duration of 0 is Snackbar.LENGTH_LONG.
        Snackbar.make(rootLayout, messageRes, 0)
                .show();
    }

    private void showFormatConfirm(Placeholder placeholder) {
        NoSpaceErrorDialog.show(getLifecycle().getCurrentState(), getSupportFragmentManager());
    }

    private void observeFeed() {
        swipeRefresh.setOnRefreshListener(this::onRefresh);
        // Observed with the activity as lifecycle owner, so updates arrive only while it is active
        // and stop once it is destroyed.
        presenter.getFeed()
                 .observe(this, this::showFeed);
        // Any idle emission clears the loaders. The Boolean value is ignored, so true and false
        // both stop them.
        presenter.getFeedIdle()
                 .observe(this, idle -> stopLoading());
    }

    private void onRefresh() {
        presenter.refresh();
    }

    private void showFeed(PagedList<Content> feed) {
        // The progress bar and refresh spinner are cleared once the feed holds at least one
        // item, or once a page request has answered. An empty feed before that is still loading.
        // The adapter receives the feed either way.
        if (feed != null && feed.size() > 0) {
            stopLoading();
        }
        feedAdapter.submitList(feed);
    }

    private void stopLoading() {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onFeedAction(Content content, FeedAdapter.FeedAction action) {
        switch (action) {
            case ITEM:
                ContentDetailsActivity.start(this, content);
                break;
            case LIKE:
                final boolean isCurrentlyLiked = content.isLiked();
                // Tracked before the web-id check, so guest taps are counted too. The second
                // argument is the state the like would switch to, for example true when the item
                // is not yet liked.
                Analytics.getInstance()
                         .trackFeedLike(false, !isCurrentlyLiked);
                // Only a web id above zero may like. Any other id gets the registration prompt
                // instead.
                if (AppPreferences.getInstance()
                             .getWebId() > 0) {
                    presenter.toggleLike(content);
                } else {
                    showLoginPrompt();
                }
                break;
            case SHARE:
                Analytics.getInstance().trackFeedShare(false);
                // Shares the item's video URL as plain text through a system chooser.
                ShareCompat.IntentBuilder.from(this)
                   .setType("text/plain")
                   .setChooserTitle(R.string.feed_share_chooser_title)
                   .setSubject(getString(R.string.feed_share_message_subject))
                   .setText((CharSequence) content.getVideoUrl())
                   .startChooser();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The drawer helper is told about the new configuration before the default handling runs.
        drawerHelper.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-syncs the bottom bar's selection each time the screen returns to the foreground.
        bottomNavHelper.syncSelectedItem();
    }

    @Override
    public void onBackPressed() {
        // The drawer helper gets first chance at back. Default back runs only when the helper
        // reports the press as not handled.
        if (!drawerHelper.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the RxBus subscriptions and releases the bottom navigation helper before the
        // activity is torn down.
        disposables.dispose();
        bottomNavHelper.dispose();
        super.onDestroy();
    }

    @Override
    public void onRegisterRequested() {
        // Called from MustRegisterDialogFragment when the user chooses to register.
        ConvertGuestActivity.start(this);
    }

    private void showLoginPrompt() {
        // Passes the current lifecycle state together with the fragment manager.
        MustRegisterDialogFragment.showIfStarted(getLifecycle().getCurrentState(), getSupportFragmentManager());
    }

    private FragmentActivity asHost() {
        return this;
    }
}
