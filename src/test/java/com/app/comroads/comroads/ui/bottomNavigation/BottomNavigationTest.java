/*
 * Checks the bottom bar across LetsDriveActivity and LibraryActivity. With nothing pending, no
 * count badge is added. Selecting each item starts the matching screen, which is read from the
 * shadow activity's queue of started intents.
 */
package com.app.comroads.comroads.ui.bottomNavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.BottomNavigationView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.driving.DrivingHost;
import com.app.comroads.comroads.testing.Backend;
import com.app.comroads.comroads.ui.screens.feed.feedList.FeedActivity;
import com.app.comroads.comroads.ui.screens.letsDrive.LetsDriveActivity;
import com.app.comroads.comroads.ui.screens.library.LibraryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.plugins.RxJavaPlugins;
import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BottomNavigationTest {

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        // Stops the BackendServer that Backend.start began.
        BackendServer.stop();
    }

    @Test
    public void theBarMovesBetweenFeedLetsDriveAndLibraryWithoutABadgeWhileNothingIsPending() throws Exception {
        Backend.start();
        DrivingHost.start(4713);
        Activity letsDrive = Robolectric.buildActivity(LetsDriveActivity.class).setup().get();
        BottomNavigationView bar = letsDrive.findViewById(R.id.activity_lets_drive_bottom_navigation);
        // Lets queued work run before the badge check, so a badge added by that work would already
        // be in the bar.
        DrivingHost.idle();
        // Null means the count container was never added under the bar.
        assertNull(bar.findViewById(R.id.bottom_navigation_bar_count_containerFL));

        bar.setSelectedItemId(R.id.action_bottom_nav_library);
        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // start caused by the selection just before it.
        assertEquals(LibraryActivity.class.getName(), shadowOf(letsDrive).getNextStartedActivity().getComponent().getClassName());
        bar.setSelectedItemId(R.id.action_bottom_nav_feed);
        assertEquals(FeedActivity.class.getName(), shadowOf(letsDrive).getNextStartedActivity().getComponent().getClassName());

        // Started intents are only recorded, not launched, so the Library screen is built
        // separately to test its own bar.
        Activity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        BottomNavigationView libraryBar = library.findViewById(R.id.activity_library_bottom_navigation);
        libraryBar.setSelectedItemId(R.id.action_bottom_nav_lets_drive);
        assertEquals(LetsDriveActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }
}
