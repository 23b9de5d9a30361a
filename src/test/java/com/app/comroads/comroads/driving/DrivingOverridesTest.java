/*
 * Checks how the enabled stream of DrivingOverrides reacts to the timed and untimed overrides and
 * to vehicle-entry transitions. The DrivingHost clock lets the three-minute and half-hour limits
 * pass in simulated seconds. Each test starts with Wi-Fi on, battery-saving location mode and the
 * Wi-Fi monitor created, and subscribes to observeEnabled before it acts. The last test compares
 * the time logged for a detected drive with the transition's age.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.subscribers.TestSubscriber;
import timber.log.Timber;

/** The timing the scan for cameras rests on: the overrides' periods, the age of a transition, its time. */
@RunWith(RobolectricTestRunner.class)
public class DrivingOverridesTest {

    /**
     * Records every value that observeEnabled emits. The latest value tells whether the scan for
     * cameras is on.
     */
    private TestSubscriber<Boolean> scanning;

    @Before
    public void setUp() throws Exception {
        DrivingHost.start(7, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        DrivingHost.wifi(true);
        DrivingHost.locationMode(Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        WifiMonitor.getInstance();
        scanning = DrivingOverrides.getInstance().observeEnabled().test();
    }

    @After
    public void tearDown() {
        // Removes the scheduler handlers that start installed, so code run later gets RxJava's own
        // schedulers.
        RxJavaPlugins.reset();
    }

    private boolean scanningIs(boolean on) throws InterruptedException {
        // Only the last emitted value is compared, so an earlier true cannot satisfy a later check
        // for false. With nothing emitted yet, the check fails.
        return Statics.await(() -> scanning.valueCount() > 0 && scanning.values().get(scanning.valueCount() - 1) == on);
    }

    @Test
    public void timedOverrideEndsAfterThreeMinutesWithoutACameraUntimedOnlyWhenDisabled() throws Exception {
        DrivingOverrides.getInstance().enableTimedOverride();
        assertTrue(scanningIs(true));
        // 179 s keeps the timed override on and the next second ends it, which pins the period at
        // exactly 180 s.
        DrivingHost.advance(179);
        assertTrue(scanningIs(true));
        DrivingHost.advance(1);
        assertTrue(scanningIs(false));

        DrivingOverrides.getInstance().enableUntimedOverride();
        // A full hour passing does not end the untimed override; in this test only
        // disableUntimedOverride does.
        DrivingHost.advance(3600);
        assertTrue(scanningIs(true));
        DrivingOverrides.getInstance().disableUntimedOverride();
        assertTrue(scanningIs(false));
    }

    @Test
    public void vehicleEntryOlderThanHalfAnHourIsIgnoredAndDrivingEndsAfterThreeMinutes() throws Exception {
        // 31 minutes ago is past the half-hour limit, so scanning should not start.
        DrivingHost.vehicleTransition(0, 31 * 60);
        // The real sleep gives off-clock work time to emit; without it, scanningIs(false) could
        // pass before a late true arrived.
        Thread.sleep(200);
        assertTrue(scanningIs(false));

        DrivingHost.vehicleTransition(0, 29 * 60);
        assertTrue(scanningIs(true));
        // The three minutes count from delivery, not from the entry 29 minutes back: 180 s after
        // delivery, scanning ends.
        DrivingHost.advance(179);
        assertTrue(scanningIs(true));
        DrivingHost.advance(1);
        assertTrue(scanningIs(false));
    }

    @Test
    public void drivingIsDatedWhenTheVehicleWasEntered() throws Exception {
        List<String> said = new ArrayList<>();
        // Collects every Timber message while the transition is delivered. The tree is uprooted in
        // finally so it does not outlive the test.
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                said.add(message);
            }
        };
        Timber.plant(tree);
        try {
            DrivingHost.vehicleTransition(0, 20 * 60);
        } finally {
            Timber.uproot(tree);
        }
        // get throws if no such line was logged, which fails the test.
        String line = said.stream().filter(m -> m.startsWith("Detected that user is")).findFirst().get();
        // The last 19 characters are the length of a dd-MM-yyyy HH:mm:ss stamp: 10 for the date, 1
        // space and 8 for the time.
        Date at = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).parse(line.substring(line.length() - 19));
        // Dividing by 60000 floors to whole minutes, and the stamp drops milliseconds, so 20
        // minutes can read as 19; hence the delta of 1.
        long minutesAgo = (System.currentTimeMillis() - at.getTime()) / 60000;
        assertEquals(20, minutesAgo, 1);
    }
}
