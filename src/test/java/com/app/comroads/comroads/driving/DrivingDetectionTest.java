/*
 * Checks that Wi-Fi scanning follows vehicle activity: no scans outside a vehicle, one right away
 * on entering and one every 30 s after, and none after leaving. Setup starts the host with Wi-Fi
 * on, battery-saving location and a scan that sees only a home network, and creates WifiMonitor
 * before any transition.
 */
package com.app.comroads.comroads.driving;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.app.comroads.comroads.testing.Statics;
import com.app.comroads.comroads.wifi.WifiMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.plugins.RxJavaPlugins;

@RunWith(RobolectricTestRunner.class)
public class DrivingDetectionTest {

    @Before
    public void setUp() throws Exception {
        DrivingHost.start(7, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        DrivingHost.wifi(true);
        DrivingHost.locationMode(Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        DrivingHost.scanResults("HomeWifi");
        WifiMonitor.getInstance();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void enteringAVehicleScansEvery30SecondsUntilLeavingIt() throws Exception {
        // A minute with no vehicle transition triggers no scan.
        DrivingHost.advance(60);
        assertEquals(0, DrivingHost.scans());

        // Transition (0, 2) starts the scanning: one scan after a zero advance, then one more for
        // each 30 s advance.
        DrivingHost.vehicleTransition(0, 2);
        DrivingHost.advance(0);
        assertTrue(Statics.await(() -> DrivingHost.scans() == 1));
        DrivingHost.advance(30);
        assertTrue(Statics.await(() -> DrivingHost.scans() == 2));
        DrivingHost.advance(30);
        assertTrue(Statics.await(() -> DrivingHost.scans() == 3));

        // After transition (1, 2), a further 90 s, three intervals' worth, adds no scan; the 300
        // ms sleep gives any late scan time to show.
        DrivingHost.vehicleTransition(1, 2);
        DrivingHost.advance(90);
        Thread.sleep(300);
        assertEquals(3, DrivingHost.scans());
    }
}
