/*
 * Keeps a bottom navigation bar in step with the screens and with a live count of pending events.
 * Built through create, it registers itself as the bar's item listener and subscribes to the event
 * repository's count stream, with each update moved to the main thread before it touches views.
 * Item taps start the matching screen unless the hosting activity already is that screen.
 * syncSelectedItem turns off the bar's shifting layout and marks the current screen's item. The
 * bar is held weakly, so each view access first checks it is still there, and dispose ends the
 * count subscription.
 */
package com.app.comroads.comroads.ui.bottomNavigation;

import android.annotation.SuppressLint;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.camera.EventsRepo;
import com.app.comroads.comroads.ui.customUi.startEventButton.Bubble;
import com.app.comroads.comroads.ui.screens.feed.feedList.FeedActivity;
import com.app.comroads.comroads.ui.screens.letsDrive.LetsDriveActivity;
import com.app.comroads.comroads.ui.screens.library.LibraryActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class BottomNavigationPresenter implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Asked for the current activity on each tap and sync rather than holding one; a null answer
     * turns those calls into no-ops.
     */
    private ActivityHost host;
    /**
     * Held weakly so the presenter does not keep the bar's view tree reachable; every get may
     * return null.
     */
    private WeakReference<BottomNavigationView> bottomNavigationView;
    private Disposable subscription;

    public static BottomNavigationPresenter create(BottomNavigationView bottomNavigationView, ActivityHost host) {
        return new BottomNavigationPresenter(bottomNavigationView, host);
    }

    private BottomNavigationPresenter(BottomNavigationView bottomNavigationView, ActivityHost host) {
        this.host = host;
        this.bottomNavigationView = new WeakReference<>(bottomNavigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
        // Observed on the main thread because each count ends in view inflation or removal in
        // setPendingCount.
        subscription = EventsRepo.getInstance()
                .observeEventCount()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCountEvent);
    }

    private void onCountEvent(EventsRepo.ActiveEventCount count) {
        setPendingCount(count.getCount());
    }

    /**
     * Shows the count as a bubble on the library item. A count of 0 removes the badge container if
     * it is there. Any other count adds the container only when it is missing and then updates the
     * bubble, so updates of 3 and then 5 reuse one bubble.
     */
    private void setPendingCount(int count) {
        BottomNavigationView bottomNav = bottomNavigationView.get();
        if (bottomNav != null) {
            BottomNavigationMenuView bottomMenuView = null;
            for (int i = 0; i < bottomNav.getChildCount(); ++i) {
                View child = bottomNav.getChildAt(0);
                if (child instanceof BottomNavigationMenuView) {
                    bottomMenuView = (BottomNavigationMenuView) child;
                    break;
                }
            }
            // Without a menu view the count update is dropped.
            if (bottomMenuView != null) {
                BottomNavigationItemView button = (BottomNavigationItemView) bottomMenuView.findViewById(R.id.action_bottom_nav_library);
                View bottomNavCountContainer = button.findViewById(R.id.bottom_navigation_bar_count_containerFL);

                if (count == 0) {
                    if (bottomNavCountContainer != null) button.removeView(bottomNavCountContainer);
                } else {
                    if (bottomNavCountContainer == null) {
                        // With attachToRoot true, inflate returns the button itself rather than
                        // the new layout, so the bubble lookup below searches from the button and
                        // still reaches the inflated bubble.
                        bottomNavCountContainer = LayoutInflater.from(bottomNav.getContext())
                                .inflate(R.layout.pending_event_count_layout, button, true);
                    }
                    Bubble countBubble = (Bubble) bottomNavCountContainer.findViewById(R.id.bottom_navigation_bar_pending_count_bubble);
                    countBubble.setCurrentCount(count);
                }
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning true when an activity is present lets the bar show the tapped item as
        // selected, even for an unknown id; with no activity the tap is refused and the selection
        // stays.
        FragmentActivity activity = host.getActivity();
        if (activity != null) {
            switch (item.getItemId()) {
                case R.id.action_bottom_nav_feed:
                    // Tapping the item of the screen already showing starts nothing, so the
                    // running activity is not launched again.
                    if (!(activity instanceof FeedActivity)) {
                        FeedActivity.startWithTransition(activity, bottomNavigationView.get());
                    }
                    break;
                case R.id.action_bottom_nav_lets_drive:
                    if (!(activity instanceof LetsDriveActivity)) {
                        LetsDriveActivity.start(activity, bottomNavigationView.get());
                    }
                    break;
                case R.id.action_bottom_nav_library:
                    if (!(activity instanceof LibraryActivity)) {
                        LibraryActivity.start(activity, bottomNavigationView.get());
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Ends the count stream opened in the constructor; until then counts keep arriving and
     * updating the bar.
     */
    public void dispose() {
        subscription.dispose();
    }

    /**
     * Uses reflection to set the menu view's and each item's private shifting fields so items stop
     * shifting, restoring field accessibility afterwards. If a field name is absent the error is
     * only logged and the bar keeps its default layout. It assumes child 0 of the bar is the menu
     * view.
     */
    @SuppressLint("RestrictedApi")
    private static void disableShiftingMode(BottomNavigationView navigation) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigation.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setShifting(false);
                Field shiftingAmount = item.getClass().getDeclaredField("mShiftAmount");
                shiftingAmount.setAccessible(true);
                shiftingAmount.setInt(item, 0);
                shiftingAmount.setAccessible(false);
                // set once again checked value, so view will be updated
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException exception) {
            timber.log.Timber.d(exception, "Unable to get fields");
        } catch (IllegalAccessException e) {
            timber.log.Timber.d(e, "Unable to change values");
        }
    }

    /**
     * Reapplies the non-shifting layout, then checks the item whose activity class matches the
     * host; for any other activity the current selection is left as it is.
     */
    public void syncSelectedItem() {
        BottomNavigationView bottomNav = bottomNavigationView.get();
        if (bottomNav != null) {
            disableShiftingMode(bottomNav);

            FragmentActivity activity = host.getActivity();
            if (activity != null) {
                final boolean onAir = activity instanceof LetsDriveActivity;
                final boolean onSlots = activity instanceof FeedActivity;
                final boolean onLibrary = activity instanceof LibraryActivity;

                if (onAir) {
                    bottomNav.getMenu().findItem(R.id.action_bottom_nav_lets_drive).setChecked(true);
                }
                if (onSlots) {
                    bottomNav.getMenu().findItem(R.id.action_bottom_nav_feed).setChecked(true);
                }
                if (onLibrary) {
                    bottomNav.getMenu().findItem(R.id.action_bottom_nav_library).setChecked(true);
                }
            }
        }
    }

    /*
    Provides the activity currently hosting the bottom navigation.
     */
    public interface ActivityHost {

        FragmentActivity getActivity();

    }
}
