/*
 * Drives the alert system through DrivingHost, which sets the Wi-Fi state, location mode, scan
 * results and a test clock. The first test reads the Let's Drive alert list from its laid-out
 * RecyclerView and clicks each row's action. The second test subscribes to
 * AlertMonitor.watchAllAlerts and mends the causes one by one, advancing the clock until the
 * latest alert list matches. The await helper triggers pending clock actions before each check,
 * and titles maps each alert's title resource to a short name.
 */
package com.app.comroads.comroads.domain.alerts;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.camera.dashcam.YiCameraType;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.driving.DrivingHost;
import com.app.comroads.comroads.testing.Statics;
import com.app.comroads.comroads.ui.screens.addCamera.AddCamera;
import com.app.comroads.comroads.ui.screens.letsDrive.LetsDriveActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.Flowable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.subscribers.TestSubscriber;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    @After
    public void tearDown() {
        // RxJava plugin hooks are reset after each test, so none set during one test carries into
        // the next.
        RxJavaPlugins.reset();
    }

    @Test
    public void letsDriveListsWhatKeepsATripFromStartingEachWithItsAction() throws Exception {
        DrivingHost.start(4714);
        DrivingHost.wifi(false);
        // Battery-saving mode counts as GPS being off, which is why the GPS row appears below.
        DrivingHost.locationMode(Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        Activity activity = Robolectric.buildActivity(LetsDriveActivity.class).setup().get();
        List<View> rows = new ArrayList<>();
        // The test polls until all six rows have been laid out, because the alerts arrive
        // asynchronously.
        assertTrue(await(() -> rows(activity, rows).size() == 6));
        assertEquals("[Location permission is missing / Allow location, Storage permission is missing / Allow storage, "
                + "Permission to draw over other apps is missing / Allow overlay, GPS is off / Turn on GPS, Wi-Fi is off / Turn on Wi-Fi, "
                + "No camera added yet / Add a camera]", rows(activity, rows).toString());

        // Row 0 is the location alert, and its action requests both location permissions in this
        // order.
        action(rows.get(0)).performClick();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The Wi-Fi row's action switches Wi-Fi on through WifiManager.
        action(rows.get(4)).performClick();
        assertTrue(((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        // The add-camera row starts AddCamera with the where extra set to in_app.
        action(rows.get(5)).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddCamera.class.getName(), next.getComponent().getClassName());
        assertEquals("in_app", next.getStringExtra("where"));
    }

    @Test
    public void alertsClearAsTheyAreMendedUntilOnlyACameraOutOfReachIsLeft() throws Exception {
        // The number passed to start is reused below as the camera config's user.
        DrivingHost.start(4715);
        DrivingHost.wifi(true);
        DrivingHost.locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Only a home network is visible, so a camera added later is out of reach.
        DrivingHost.scanResults("HomeWifi");
        TestSubscriber<List<Alert>> alerts = AlertMonitor.watchAllAlerts(Flowable.just(true)).test();
        // GPS and Wi-Fi raise no alert here because both are on.
        await(() -> titles(alerts).equals("[location, storage, overlay, noCameras]"));
        assertEquals("[location, storage, overlay, noCameras]", titles(alerts));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION,
                READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // blockingFirst waits until the camera is stored, before the clock moves.
        CameraConfigRepository.getInstance().addCamera(new CameraConfig(4715, "YI_CAM", "12345678", new YiCameraType())).blockingFirst();
        await(() -> {
            // Each poll moves the clock 30 s, so periodic checks run again. The noCameras alert
            // turns into cameraWifiPower because YI_CAM is not among the scan results.
            DrivingHost.advance(30);
            return titles(alerts).equals("[cameraWifiPower, overlay]");
        });
        assertEquals("[cameraWifiPower, overlay]", titles(alerts));
        // Let's drive counts every alert, also one that cannot be dismissed
        assertTrue(AlertMonitor.hasActiveAlert(Flowable.just(java.util.Collections.singletonList(Alert.missingOverlayPermission())), false).blockingFirst());

        // Granting the overlay permission must clear the overlay alert on a later check.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        DrivingHost.advance(30);
        await(() -> titles(alerts).equals("[cameraWifiPower]"));
        assertEquals("[cameraWifiPower]", titles(alerts));
        // the phone scans again and again: a result that lands while the alert chain resubscribes comes once more
        await(() -> {
            // YI_CAM now appears in the scan, and it is repeated on every poll until the alert
            // list comes out empty.
            DrivingHost.scanResults("HomeWifi", "YI_CAM");
            return titles(alerts).equals("[]");
        });
        assertEquals("[]", titles(alerts));
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return Statics.await(() -> {
            // Pending actions on the test clock are run before each check, so scheduled work can
            // emit.
            DrivingHost.clock.triggerActions();
            return condition.getAsBoolean();
        });
    }

    private static String titles(TestSubscriber<List<Alert>> alerts) {
        // An empty subscriber returns a marker that no expected string matches.
        if (alerts.valueCount() == 0) {
            return "none yet";
        }
        List<String> names = new ArrayList<>();
        // Only the latest emitted list is read, because it reflects the current state.
        for (Alert alert : alerts.values().get(alerts.valueCount() - 1)) {
            int title = alert.getTitleRes();
            names.add(title == R.string.alert_missing_location_permission_title ? "location"
                    : title == R.string.alert_missing_external_storage_permission_title ? "storage"
                    : title == R.string.alert_missing_overlay_permission_title ? "overlay"
                    : title == R.string.alert_no_cameras_title ? "noCameras"
                    : title == R.string.alert_camera_wifi_power_title ? "cameraWifiPower"
                    : RuntimeEnvironment.getApplication().getString(title));
        }
        return names.toString();
    }

    private static List<String> rows(Activity activity, List<View> rows) {
        List<String> texts = new ArrayList<>();
        rows.clear();
        // The list can still be null before the fragment is inflated, and the method then returns
        // no rows.
        RecyclerView list = activity.findViewById(R.id.fragment_lets_drive_alert_center_listRV);
        if (list != null) {
            // The RecyclerView is measured and laid out at 720 by 2000 px by hand, so it creates
            // child views for its rows.
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 2000);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // The row views are kept in the caller's list, so the test can click their actions
                // afterwards.
                rows.add(row);
                texts.add(((TextView) row.findViewById(R.id.row_alert_titleTV)).getText() + " / " + action(row).getText());
            }
        }
        return texts;
    }

    private static TextView action(View row) {
        return row.findViewById(R.id.row_alert_corrective_action_buttonTV);
    }
}
