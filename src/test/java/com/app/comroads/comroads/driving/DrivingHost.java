/*
 * Gives the driving tests a simulated Android host. start resets the driving singletons and sends
 * RxJava's computation and new-thread schedulers to one shared TestScheduler. The other methods
 * change Wi-Fi, location, activity and GPS state through Robolectric shadows and system
 * broadcasts, then drain the main looper so receivers have run before the method returns. Tests
 * call start first: advance needs the clock it installs, and the fresh singletons and user it sets
 * up are what the later broadcasts reach. scanResults counts the scan-results broadcasts it sends,
 * so scans can count only the other ones.
 */
package com.app.comroads.comroads.driving;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.app.comroads.comroads.camera.dashcam.YiCameraType;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.telematics.Telematics;
import com.app.comroads.comroads.testing.Statics;
import com.app.comroads.comroads.wifi.WifiMonitor;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * The host's part for the driving tests: Wi-Fi state and scan results, the location setting and
 * activity transitions, delivered as Android and Play Services deliver them; a test clock for the
 * app's Rx timers.
 */
public final class DrivingHost {

    /**
     * Replaced on each start. App timers on the computation or new-thread schedulers fire only
     * when advance or triggerActions moves this clock.
     */
    public static TestScheduler clock;
    /**
     * Number of scan-results broadcasts scanResults has sent since start; scans subtracts it.
     */
    private static int sent;

    private DrivingHost() {
    }

    /** Fresh singletons of the driving side, the test clock, a logged-in user holding the given permissions. */
    public static Application start(int userId, String... permissions) throws Exception {
        // Runs before the instances are cleared, so the previous test's singletons stop their
        // overrides and scanning before they are dropped.
        try {
            DrivingOverrides.getInstance().stop();
            WifiMonitor.getInstance().stopScanning();
        } catch (IllegalArgumentException registeredInAnEarlierTestsApp) {
            // the old receivers went with that test's application
        }
        // Clearing these singletons makes them be built again, for this test's application and
        // preferences.
        Statics.clearInstances("driving.DrivingOverrides", "driving.DrivingDetector", "driving.TimedOverride",
                "driving.UntimedOverride", "location.LocationMonitor", "wifi.WifiMonitor", "domain.AppPreferences",
                "domain.cameraconfig.CameraConfigRepository", "domain.camera.CameraTripStats", "domain.trips.TripsRepo",
                "domain.trips.TripTracker", "telematics.SpeedAverager", "domain.telematics.TelematicsReporter",
                "domain.telematics.TelematicsUploader");
        Statics.endEarlierLoops();
        // Setting the system property driving.log sends Robolectric's log and Timber's debug
        // output to stdout.
        if (System.getProperty("driving.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            timber.log.Timber.plant(new timber.log.Timber.DebugTree());
        }
        // Reset together with the clock, so scans counts only this test's broadcasts.
        sent = 0;
        clock = new TestScheduler();
        // Both handlers return the same clock, so delays scheduled on either scheduler move
        // together under advance.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> clock);
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the application shadow, so the app's permission checks see these permissions.
        shadowOf(app).grantPermissions(permissions);
        AppPreferences.getInstance().setUserId(userId);
        return app;
    }

    public static void wifi(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        int state = on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
        // The shadow's state is set before the broadcast, so a receiver that reads WifiManager
        // while handling it sees the new state. The broadcast is sticky, so a receiver registered
        // later still gets it.
        shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setWifiState(state);
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        idle();
    }

    /** Networks in reach (each SSID at -50 dBm), delivered as the scan-results broadcast. */
    public static void scanResults(String... ssids) {
        Application app = RuntimeEnvironment.getApplication();
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            // BSSIDs are numbered by position: with two SSIDs the first gets 02:00:00:00:00:00 and
            // the second 02:00:00:00:00:01.
            result.BSSID = "02:00:00:00:00:0" + results.size();
            result.level = -50;
            results.add(result);
        }
        shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setScanResults(results);
        // Counted before the send, so scans does not take this broadcast for one that a scan by
        // the app caused.
        sent++;
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
    }

    public static void locationMode(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        // Written to the secure setting before the providers-changed broadcast, so receivers that
        // read LOCATION_MODE see the new mode.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
    }

    /** An IN_VEHICLE transition (0 enter, 1 exit) that happened secondsAgo, fired as Play Services fires it. */
    public static void vehicleTransition(int transition, long secondsAgo) {
        // The event time is on the elapsed-realtime clock in nanoseconds: secondsAgo 120 puts it
        // 120 000 000 000 ns before now.
        ActivityTransitionEvent event = new ActivityTransitionEvent(0, transition,
                SystemClock.elapsedRealtimeNanos() - TimeUnit.SECONDS.toNanos(secondsAgo));
        Intent intent = new Intent("com.app.comroads.comroads.driving_mode_update");
        // Serialized under the extra that ActivityTransitionResult.extractResult reads, so a
        // receiver can decode it as it would on a device.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Collections.singletonList(event)),
                intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /** Scans the app requested so far: each WifiManager scan sends one scan-results broadcast. */
    public static int scans() {
        int count = 0;
        // Counts every scan-results broadcast recorded for the application, then takes away the
        // ones scanResults sent. For example, 5 recorded with 2 sent by scanResults gives 3.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                count++;
            }
        }
        return count - sent;
    }

    /** A camera of the user's, and its network in reach. */
    public static void cameraInReach(int userId, String ssid) {
        // blockingFirst waits for the repository's first emission, so the camera is stored before
        // the scan that finds its network.
        CameraConfigRepository.getInstance().addCamera(new CameraConfig(userId, ssid, "12345678", new YiCameraType())).blockingFirst();
        scanResults("HomeWifi", ssid);
    }

    /** The telematics service, created and bound as Android does on the app's bindService. */
    public static Telematics bindTelematics() {
        Application app = RuntimeEnvironment.getApplication();
        // Built through Robolectric's controller so onCreate runs. The binder from onBind is then
        // registered as the answer to a bindService call for this component.
        Telematics service = Robolectric.buildService(Telematics.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Telematics.class),
                service.onBind(new Intent(app, Telematics.class)));
        // Called after the binder is registered, so any bindService this call leads to finds it.
        Telematics.startTracking();
        idle();
        return service;
    }

    /** A GPS fix, taken now. */
    public static void fix(double latitude, double longitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setAccuracy(5);
        // Both wall-clock time and elapsed-realtime nanos are set, so code that compares either
        // clock sees a fresh fix.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to listeners registered with the shadow LocationManager.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        idle();
    }

    public static void advance(long seconds) {
        // Fires every Rx action that falls due within the span, in time order, then drains the
        // main looper of the work those actions posted.
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        idle();
    }

    public static void idle() {
        // Runs the tasks on the main looper that are already due; the Rx clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
