/*
 * Runs the lets-drive screen with the backend, location, Wi-Fi and an in-reach camera set up, then
 * feeds GPS fixes a step apart. It checks the trip's distance and duration views and that the
 * connecting views stay hidden. Time moves on DrivingHost's clock, and this class's await runs
 * that clock's due actions on every poll.
 */
package com.app.comroads.comroads.domain.trips;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.driving.DrivingHost;
import com.app.comroads.comroads.testing.Backend;
import com.app.comroads.comroads.testing.Statics;
import com.app.comroads.comroads.ui.screens.letsDrive.LetsDriveActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.plugins.RxJavaPlugins;
import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TripTrackingTest {

    @After
    public void tearDown() {
        // Resets RxJava hooks and stops the backend so neither carries into later tests.
        RxJavaPlugins.reset();
        BackendServer.stop();
    }

    @Test
    public void letsDriveShowsTheTripsDistanceAndDurationWhileTheCameraIsInReach() throws Exception {
        Backend.start();
        DrivingHost.start(7, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        DrivingHost.wifi(true);
        DrivingHost.locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Camera YI_CAM of user 7 is placed in reach, the condition under which the screen shows
        // the trip.
        DrivingHost.cameraInReach(7, "YI_CAM");
        DrivingHost.bindTelematics();
        Activity activity = Robolectric.buildActivity(LetsDriveActivity.class).setup().get();

        // the first sample taken starts the trip where it is; each later one adds about 111 m
        for (int i = 0; i < 8 && !"222 m".equals(text(activity, R.id.fragment_lets_drive_trip_distanceTV)); i++) {
            DrivingHost.fix(52.5 + i * 0.001, 13.4, 12f);
            DrivingHost.advance(5);
            // Waits for the distance view to exist, then 300 ms more before the loop checks its
            // text again.
            await(() -> text(activity, R.id.fragment_lets_drive_trip_distanceTV) != null);
            Thread.sleep(300);
        }
        assertEquals("222 m", text(activity, R.id.fragment_lets_drive_trip_distanceTV));
        // The duration reads under one minute in hours, minutes and seconds.
        assertTrue(text(activity, R.id.fragment_lets_drive_durationTV).matches("00:00:\\d\\d"));
        // Both connecting groups are hidden while the camera is in reach.
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_lets_drive_connecting_group).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_lets_drive_connecting_error_group).getVisibility());
    }

    /**
     * Returns null while the view is not yet in the layout.
     */
    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /**
     * Wraps Statics.await so each poll first runs the actions due on DrivingHost's clock before
     * checking the condition.
     */
    private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return Statics.await(() -> {
            DrivingHost.clock.triggerActions();
            return condition.getAsBoolean();
        });
    }
}
