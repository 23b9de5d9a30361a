/*
 * Describes one user-facing warning: string and icon resource ids, a sort priority, whether the
 * user may dismiss it, and an optional CorrectiveAction run against the hosting activity.
 * Instances come only from the static factories, since the constructor is private; none() is the
 * placeholder with a zero title that AlertMonitor drops from its lists. Several corrective actions
 * ask the system for permissions or open a settings screen, so their outcome arrives later through
 * the host activity's result callbacks.
 */
package com.app.comroads.comroads.domain.alerts;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.wifi.WifiMonitor;
import com.app.comroads.comroads.ui.screens.addCamera.AddCamera;
import com.app.comroads.comroads.utils.AppShutdown;

public class Alert {
    private final int titleRes;
    private final int correctiveActionRes;
    private final int iconRes;
    /**
     * Lower values rank first when AlertMonitor sorts alerts, from 0 for cameraWifiPower up to 7
     * for the two SD-card alerts.
     */
    private final int priority;
    private final boolean dismissable;
    private final CorrectiveAction correctiveAction;

    public static Alert none() {
        // The zero title is what isNone checks; the no-op action means hasCorrectiveAction is true
        // even for this empty alert.
        return new Alert(0, 0, 0, 0, false, (host) -> noAction(host));
    }

    public static Alert cameraWifiPower() {
        // cameraWifiPower, sdCardLocked and sdCardRemoved pass a null action and a zero corrective
        // text, so hasCorrectiveAction reports false for them.
        return new Alert(R.string.alert_camera_wifi_power_title, 0, R.drawable.ic_alert_camera_wifi_power, 0, true, null);
    }

    public static Alert sdCardLocked() {
        return new Alert(R.string.alert_sd_card_locked_title, 0, R.drawable.ic_alert_no_sd, 7, true, null);
    }

    public static Alert sdCardRemoved() {
        return new Alert(R.string.alert_sd_card_removed_title, 0, R.drawable.ic_alert_no_sd, 7, true, null);
    }

    public static Alert missingLocationPermission() {
        return new Alert(R.string.alert_missing_location_permission_title, R.string.alert_missing_location_permission_corrective_action_text, R.drawable.ic_alert_missing_location_permission, 1, true, (host) -> requestLocationPermission(host));
    }

    private static void requestLocationPermission(FragmentActivity host) {
        if (host != null) {
            // Location and storage requests both use request code 1441, so a result with that code
            // does not by itself tell which of the two was asked for.
            ActivityCompat.requestPermissions(host, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 1441);
        }
    }

    public static Alert missingStoragePermission() {
        return new Alert(
                R.string.alert_missing_external_storage_permission_title,
                R.string.alert_missing_external_storage_permission_corrective_action_text,
                R.drawable.ic_alert_missing_external_storage_permission,
                2,
                true,
                (host) -> requestStoragePermission(host)
        );
    }

    private static void requestStoragePermission(FragmentActivity host) {
        if (host != null) {
            ActivityCompat.requestPermissions(host, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1441);
        }
    }

    public static Alert missingOverlayPermission() {
        return new Alert(
                R.string.alert_missing_overlay_permission_title,
                R.string.alert_missing_overlay_permission_corrective_action_text,
                R.drawable.ic_alert_missing_overlay_permission,
                3,
                false,
                (host) -> requestOverlayPermission(host)
        );
    }

    private static void requestOverlayPermission(FragmentActivity host) {
        // The overlay settings screen exists from API 23; on older versions, or with no host, this
        // does nothing. The package URI opens the page for this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && host != null) {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + host.getApplicationContext().getPackageName()));
            // The outcome reaches the host's onActivityResult with request code 3998.
            host.startActivityForResult(intent, 3998);
        }
    }

    public static Alert gpsOff() {
        return new Alert(R.string.alert_gps_off_title, R.string.alert_gps_off_corrective_action, R.drawable.ic_alert_gps_off, 4, true, (host) -> AppShutdown.requestLocationEnable(host));
    }

    public static Alert wifiOff() {
        return new Alert(R.string.alert_wifi_off_title, R.string.alert_wifi_off_corrective_action, R.drawable.ic_alert_wifi_off, 5, true, (host) -> enableWifi(host));
    }

    private static void enableWifi(FragmentActivity host) {
        // The host is not used; Wi-Fi is switched on through the WifiMonitor singleton.
        WifiMonitor.getInstance().enableWifi();
    }

    public static Alert noCameras() {
        return new Alert(R.string.alert_no_cameras_title, R.string.alert_no_cameras_corrective_action, R.drawable.ic_alert_no_cameras, 6, true, (host) -> AddCamera.startInApp(host));
    }

    private Alert(int titleRes, int correctiveActionRes, int iconRes, int priority, boolean dismissable, CorrectiveAction correctiveAction) {
        this.titleRes = titleRes;
        this.correctiveActionRes = correctiveActionRes;
        this.iconRes = iconRes;
        this.priority = priority;
        this.dismissable = dismissable;
        this.correctiveAction = correctiveAction;
    }

    public boolean isNone() {
        // Only the title decides emptiness, so any factory must pass a non-zero title resource for
        // its alert to be shown.
        return this.titleRes == 0;
    }

    public int getTitleRes() {
        return this.titleRes;
    }

    public int getCorrectiveActionRes() {
        return this.correctiveActionRes;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public int getPriority() {
        return this.priority;
    }

    public boolean isDismissable() {
        return this.dismissable;
    }

    public boolean hasCorrectiveAction() {
        return this.correctiveAction != null;
    }

    public CorrectiveAction getCorrectiveAction() {
        return this.correctiveAction;
    }

    private static void noAction(FragmentActivity host) {
    }
}
