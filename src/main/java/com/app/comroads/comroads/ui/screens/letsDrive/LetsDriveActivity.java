/*
 * Hosts the drive screen. It wires the toolbar, drawer and bottom navigation, turns lifecycle
 * callbacks and button clicks into intents for a retained presenter, and redraws the floating
 * button and content fragment from each state the presenter emits. onCreate subscribes to the
 * states before onResume sends its first trip and alert signals, so those signals reach a live
 * chain. It also listens on the app-wide bus for storage messages and answers them with dialogs or
 * a snackbar.
 */
package com.app.comroads.comroads.ui.screens.letsDrive;

import android.app.Activity;
import android.app.ActivityOptions;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.ui.bottomNavigation.BottomNavigationPresenter;
import com.app.comroads.comroads.ui.drawerAndDialogs.NavigationDrawerController;
import com.app.comroads.comroads.ui.screens.FormatSdCardDialog;
import com.app.comroads.comroads.ui.screens.NoSpaceErrorDialog;
import com.app.comroads.comroads.ui.screens.letsDrive.activeTrip.LetsDriveFragment;
import com.app.comroads.comroads.ui.screens.letsDrive.letsDriveAlertCenter.LetsDriveAlertCenterFragment;
import com.app.comroads.comroads.utils.PresenterFactory;
import com.app.comroads.comroads.utils.ShutterSound;
import com.app.comroads.comroads.utils.messages.Placeholder;
import com.app.comroads.comroads.utils.messages.Result;
import com.app.comroads.comroads.utils.messages.RxBus;
import com.app.comroads.comroads.utils.messages.ValueHolder;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.processors.PublishProcessor;

import java.util.concurrent.TimeUnit;

public class LetsDriveActivity extends AppCompatActivity {

    private CoordinatorLayout rootLayout;
    private BottomNavigationPresenter bottomNavController;
    private NavigationDrawerController drawerController;
    private FloatingActionButton createEventFab;

    private Toolbar toolbar;
    /**
     * Trip on/off signals from onResume and onPause; a publish processor keeps nothing, so signals
     * sent while the presenter is not subscribed are lost.
     */
    private PublishProcessor<LetsDriveIntent.TripToggle> tripIntents = PublishProcessor.create();
    /**
     * Pulsed with true on each resume; the presenter gets it inside a single AlertsChanged intent,
     * not as separate intents.
     */
    private PublishProcessor<Boolean> alertsSubject = PublishProcessor.create();
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Starts the screen with a shared-element transition on the given bottom bar, matched by the
     * transition-name string resource.
     */
    public static void start(Activity activity, BottomNavigationView view) {
        Intent intent = new Intent(activity, LetsDriveActivity.class);
        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity, view, activity.getString(R.string.transition_bottom_bar));
        activity.startActivity(intent, options.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the toolbar must exist before the drawer toggle is attached, and the
        // floating button must be bound before bindPresenter builds its click stream.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lets_drive);
        setupToolbar();
        bindViews();
        setupDrawer();
        setupBottomNav();
        subscribeEvents();
        bindPresenter();
    }

    private FragmentActivity getActivity() {
        return this;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        drawerController.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        // The off toggle makes the presenter enable the timed driving override and drop the
        // untimed one.
        tripIntents.onNext(LetsDriveIntent.TripToggle.off());
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bottomNavController.syncSelectedItem();
        tripIntents.onNext(LetsDriveIntent.TripToggle.on());
        alertsSubject.onNext(true);
    }


    @Override
    public void onBackPressed() {
        // The drawer controller handles back first; default back behaviour runs only when it
        // returns false.
        if (!drawerController.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        bottomNavController.dispose();
        super.onDestroy();
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.activity_lets_drive_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_bottom_nav_lets_drive);
        }
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.activity_lets_drive_rootCL);
        createEventFab = findViewById(R.id.activity_lets_drive_create_eventFAB);
    }

    private void setupDrawer() {
        drawerController = NavigationDrawerController.create((DrawerLayout) findViewById(R.id.activity_lets_drive_drawer)).setUpToggle(this, toolbar);
    }

    private void setupBottomNav() {
        bottomNavController = BottomNavigationPresenter.create((BottomNavigationView) findViewById(R.id.activity_lets_drive_bottom_navigation),
                () -> LetsDriveActivity.this.getActivity());
    }

    private void bindPresenter() {

        // The presenter comes from ViewModelProviders, so it outlives configuration changes while
        // each new activity instance subscribes and feeds intents again.
        LetsDrivePresenter presenter = ViewModelProviders.of(this, PresenterFactory.getInstance()).get(LetsDrivePresenter.class);

        disposables.add(presenter.getStates()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((ViewState state) -> LetsDriveActivity.this.render(state)));

        // Must follow the states subscription: the Flowable.just intents emit as soon as they are
        // subscribed, and the presenter's publish processor would drop them if no state chain were
        // listening yet.
        presenter.feedIntents(createIntents());

    }

    private Flowable<LetsDriveIntent> createIntents() {
        // onBackpressureLatest keeps only the newest pending value when the presenter falls
        // behind.
        return Flowable.merge(createEventClicks(),
                Flowable.just(new LetsDriveIntent.AlertsChanged(alertsSubject.hide().onBackpressureLatest())),
                Flowable.just(new LetsDriveIntent.Refresh()),
                tripIntents.hide().onBackpressureLatest()
        );
    }

    private Flowable<LetsDriveIntent> createEventClicks() {
        // throttleFirst passes a click and drops others for two seconds: taps at 0 s, 0.5 s and
        // 2.5 s give events at 0 s and 2.5 s. The shutter sound follows the throttle, so it plays
        // only for clicks that pass.
        return com.jakewharton.rxbinding2.view.RxView.clicks(createEventFab)
                .toFlowable(BackpressureStrategy.LATEST)
                .throttleFirst(2L, TimeUnit.SECONDS)
                .doOnNext(LetsDriveActivity::trackCreateEvent)
                .map(LetsDriveActivity::toCreateEventIntent);
    }

    private static void trackCreateEvent(Object __) {
        ShutterSound.playShutter();
    }

    private static LetsDriveIntent toCreateEventIntent(Object __) {
        return new LetsDriveIntent.CreateEventClick();
    }

    private void render(ViewState state) {
        if (state.getInTrip()) {
            createEventFab.show();
        } else {
            createEventFab.hide();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currContent = fragmentManager.findFragmentById(R.id.activity_lets_drive_contentFL);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment newContent;
        // A trip always shows LetsDriveFragment; outside a trip the alert center appears only when
        // hasAlerts is true. For example, hasAlerts=true, inTrip=false gives
        // LetsDriveAlertCenterFragment, while hasAlerts=true, inTrip=true keeps LetsDriveFragment.
        if (state.getInTrip()) {
            newContent = LetsDriveFragment.newInstance();
        } else if (!state.getHasAlerts()) {
            newContent = LetsDriveFragment.newInstance();
        } else {
            newContent = LetsDriveAlertCenterFragment.newInstance();
        }

        // The fragment is added when the container is empty and replaced only when its class
        // changes, so a repeated choice leaves the current fragment in place; an empty transaction
        // is still committed.
        if (currContent == null) {
            transaction.add(R.id.activity_lets_drive_contentFL, newContent);
        } else if (currContent.getClass() != newContent.getClass()) {
            transaction.replace(R.id.activity_lets_drive_contentFL, newContent);
        }
        transaction.commit();
    }

    private void subscribeEvents() {
        // Subscriptions by bus message type: ValueHolder opens the format dialog, Result reports
        // the format outcome, and Placeholder opens the no-space dialog.
        disposables.addAll(RxBus.getInstance().on(ValueHolder.class).subscribe(this::showFormatSdCard),
                RxBus.getInstance().on(Result.class).subscribe(this::showFormatResult),
                RxBus.getInstance().on(Placeholder.class).subscribe(__ -> showSdCardInfo(__)));
    }

    private void showFormatSdCard(ValueHolder valueHolder) {
        timber.log.Timber.d("Format Sd card message");
        FormatSdCardDialog.show(this.getLifecycle().getCurrentState(),
                valueHolder.getName(),
                valueHolder.getTag(),
                valueHolder.getInfo(),
                getSupportFragmentManager());

    }

    private void showFormatResult(Result result) {
        int msg = result.isSuccess() ? R.string.format_sd_card_result_success :
                R.string.format_sd_card_result_failure;

        Snackbar.make(rootLayout, msg, Snackbar.LENGTH_LONG).show();
    }

    private void showSdCardInfo(Placeholder placeholder) {
        NoSpaceErrorDialog.show(this.getLifecycle().getCurrentState(), getSupportFragmentManager());
    }
}
