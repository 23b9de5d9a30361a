/*
 * Drives the telematics service near a registered camera. Each test grants location, adds an
 * accelerometer, turns Wi-Fi on with high-accuracy location, stores a camera, makes its network
 * visible and binds the service. The first test feeds ten fixes and readings five simulated
 * seconds apart, then checks the single backend report and the notifications. The second shakes
 * the sensor and checks that a TELEMATIC event for the camera is stored. The local await fires due
 * Rx actions while polling, since the app's timers run on the DrivingHost clock.
 */
package com.app.comroads.comroads.telematics;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import com.app.comroads.comroads.domain.events.Event;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.driving.DrivingHost;
import com.app.comroads.comroads.testing.Backend;
import com.app.comroads.comroads.testing.EventsHost;
import com.app.comroads.comroads.testing.Statics;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;


import io.reactivex.plugins.RxJavaPlugins;
import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TelematicsTest {

    @After
    public void tearDown() {
        // Resets the schedulers and stops the backend server, so the next test starts from
        // neither.
        RxJavaPlugins.reset();
        BackendServer.stop();
    }

    @Test
    public void aTripNearTheCameraIsSampledEveryFiveSecondsAndReportedByTen() throws Exception {
        BackendServer server = Backend.start();
        Context app = DrivingHost.start(7, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Robolectric's SensorManager lists no accelerometer until one is added, so without this
        // the service has nothing to register for.
        shadowOf(sensors).addSensor(accelerometer);
        DrivingHost.wifi(true);
        DrivingHost.locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        DrivingHost.cameraInReach(7, "YI_CAM");

        Telematics service = DrivingHost.bindTelematics();
        // Binding alone has to have put the service in the foreground with this notification id.
        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(await(() -> !shadowOf(sensors).getListeners().isEmpty()));

        // In each round there is a fix 0.0005 degrees further north at 12 m/s, then one reading of
        // about 1 g on z, then 5 s on the clock; ten rounds span 50 s.
        for (int i = 0; i < 10; i++) {
            DrivingHost.fix(52.5 + i * 0.0005, 13.4, 12f);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                    new float[]{0f, 2f, 9.8f}).build());
            DrivingHost.advance(5);
        }
        // The ten samples have to arrive together in exactly one report.
        assertTrue(await(() -> server.reports().size() == 1));
        JsonObject report = server.reports().get(0);
        assertEquals(7, report.get("token").getAsInt());
        assertEquals(10, report.getAsJsonArray("samples").size());
        JsonObject last = report.getAsJsonArray("samples").get(9).getAsJsonObject();
        // The tenth fix, i = 9, lies at 52.5 + 9 × 0.0005 = 52.5045.
        assertEquals(52.5045, last.get("latitude").getAsDouble(), 1e-4);
        assertEquals(12.0, last.get("speed").getAsDouble(), 1e-4);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A vehicle entry two seconds ago and then Wi-Fi off have to post notification 1339, while
        // 1337 stays posted.
        DrivingHost.vehicleTransition(0, 2);
        DrivingHost.wifi(false);
        assertTrue(await(() -> shadowOf(notifications).getNotification(1339) != null));
        assertNotNull(shadowOf(notifications).getNotification(1337));
    }

    @Test
    public void aJoltNearTheCameraHandsATelematicEventToTheEventPipeline() throws Exception {
        Backend.start();
        Context app = DrivingHost.start(7, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        DrivingHost.wifi(true);
        DrivingHost.locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        DrivingHost.cameraInReach(7, "YI_CAM");
        // Cleared so a fresh EventsManager is built for this test.
        Statics.clear(EventsManager.class, "instance");
        DrivingHost.bindTelematics();
        assertTrue(await(() -> !shadowOf(sensors).getListeners().isEmpty()));

        // The 200 readings alternate between +60 and -60 m/s² on x with gravity on z, a swing of
        // 120 m/s² between neighbouring readings.
        for (int i = 0; i < 200; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                    new float[]{i % 2 == 0 ? 60f : -60f, 0f, 9.8f}).build());
        }
        DrivingHost.scanResults("HomeWifi", "YI_CAM"); // the next scan still finds the camera
        assertTrue(await(() -> !EventsHost.stored(7).isEmpty()));
        Event event = EventsHost.stored(7).get(0);
        assertEquals("TELEMATIC", event.getSource());
        assertEquals("YI_CAM", event.getCameraId());
    }

    /**
     * Hides Statics.await in this class. Each poll first fires Rx actions already due on
     * DrivingHost.clock, without moving its time, so work scheduled for now runs while the test
     * waits.
     */
    private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return Statics.await(() -> {
            DrivingHost.clock.triggerActions();
            return condition.getAsBoolean();
        });
    }
}
