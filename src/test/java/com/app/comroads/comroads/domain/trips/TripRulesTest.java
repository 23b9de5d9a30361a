/*
 * Checks two trip rules against the driving host. TripStartGate.canStartTrip opens once a saved
 * camera shows in a Wi-Fi scan and closes only when Wi-Fi goes off, not when one scan misses the
 * camera. TripsRepo's distance restarts from zero when a fix arrives more than five minutes after
 * the active trip's end. Each test clears the detector's last detection first and resets
 * RxJavaPlugins afterwards, so neither inherits the other's state.
 */
package com.app.comroads.comroads.domain.trips;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.provider.Settings;

import com.app.comroads.comroads.camera.dashcam.YiCameraType;
import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.CameraDetector;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.driving.DrivingHost;
import com.app.comroads.comroads.testing.Statics;
import com.app.comroads.comroads.wifi.WifiMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.subscribers.TestSubscriber;

/** The rules a trip rests on: when one may start, and how far it has gone. */
@RunWith(RobolectricTestRunner.class)
public class TripRulesTest {

    @Before
    public void setUp() throws Exception {
        // Starts the host for user 7, the user the camera below is saved for, with both location
        // permissions granted.
        DrivingHost.start(7, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        CameraDetector.resetLastDetection();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void aTripStartsWithTheCameraInReachAndEndsWithWifiOffButNotWhenTheCameraIsBrieflyOutOfReach() throws Exception {
        DrivingHost.wifi(true);
        DrivingHost.locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // the camera is saved before the gate looks: a save racing the gate's first config query
        // would bring the camera twice, once from that query and once from the save's invalidation
        CameraConfigRepository.getInstance().addCamera(new CameraConfig(7, "YI_CAM", "12345678", new YiCameraType())).blockingFirst();
        // Makes Room's invalidation tracker take in the save now, before the gate subscribes.
        Statics.offMain(() -> {
            AppDatabase.getInstance().getInvalidationTracker().refreshVersionsSync();
            return true;
        });
        // test() subscribes a TestSubscriber that records every value the gate emits.
        TestSubscriber<Boolean> gate = TripStartGate.canStartTrip(
                CameraDetector.matchNearbyCameras(CameraConfigRepository.getInstance(), WifiMonitor.getInstance()),
                CameraDetector.isCameraNearby()).test();
        // A scan that includes YI_CAM, the saved camera's network, opens the gate once.
        DrivingHost.scanResults("HomeWifi", "YI_CAM");
        Statics.await(() -> gate.values().contains(true));
        assertEquals("[true]", gate.values().toString());

        // A scan without the camera, then 300 ms and an idle, emits nothing: the gate still holds
        // its single true.
        DrivingHost.scanResults("HomeWifi");
        Thread.sleep(300);
        DrivingHost.idle();
        assertEquals("[true]", gate.values().toString());

        // Turning Wi-Fi off closes the gate as a second value.
        DrivingHost.wifi(false);
        Statics.await(() -> gate.valueCount() == 2);
        assertEquals("[true, false]", gate.values().toString());
    }

    @Test
    public void aTripAfterAPauseOfOverFiveMinutesCountsOnlyItsOwnDistance() {
        TripsRepo trips = TripsRepo.getInstance();
        // Two equal fixes add nothing; one step of 0.001 degree of latitude adds about 111 m, and
        // the assert allows 1 m either way.
        trips.onLocation(at(52.500, 13.4));
        trips.onLocation(at(52.500, 13.4));
        trips.onLocation(at(52.501, 13.4));
        assertEquals(111, trips.observeDistance().blockingFirst(), 1);

        // An active trip end six minutes back, past the five-minute limit, makes the next fix
        // start a new distance at 0.
        AppPreferences.getInstance().setActiveTripEnd(new Date(System.currentTimeMillis() - 6 * 60_000));
        trips.onLocation(at(52.600, 13.4));
        assertEquals(0, trips.observeDistance().blockingFirst(), 0);
        // The next 0.001 degree step counts about 111 m again, not the roughly 11 km jump from the
        // earlier fixes.
        trips.onLocation(at(52.601, 13.4));
        assertEquals(111, trips.observeDistance().blockingFirst(), 1);
    }

    /**
     * A Location with an empty provider name and only latitude and longitude set.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
