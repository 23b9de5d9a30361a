/*
 * Builds reactive streams of the alerts currently in force. Each source turns one condition (a
 * permission poll, a Wi-Fi or location enabled state, SD-card SSIDs from the camera service, the
 * saved camera count, or Wi-Fi scan results against saved camera SSIDs) into a single Alert, using
 * Alert.none() when all is well. combineAlerts joins the latest value of every source, drops the
 * empty ones and sorts by priority. Static state shared by all subscribers drives a 30-second
 * Wi-Fi rescan loop on the main handler while a network check is subscribed.
 */
package com.app.comroads.comroads.domain.alerts;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.util.Pair;

import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.location.LocationMonitor;
import com.app.comroads.comroads.wifi.WifiMonitor;
import com.app.comroads.comroads.utils.AppExecutors;

import io.reactivex.Flowable;

import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AlertMonitor {
    /**
     * Non-null only while the rescan loop runs, so it doubles as the loop's on/off flag.
     */
    private static Handler handler;
    /**
     * Counts live subscriptions to the network check built in chainNetworkAlert.
     */
    private static final java.util.concurrent.atomic.AtomicInteger networkWatchers = new java.util.concurrent.atomic.AtomicInteger();
    private static Runnable refreshTask = () -> refresh();

    public static Flowable<List<Alert>> watchAlerts(Flowable<Boolean> isAdded) {
        // Seven sources; no list appears until every source has emitted once, because
        // combineLatest waits for all of them.
        return combineAlerts(wifiNetworkAlerts(), cameraSsidAlerts(), locationPermissionAlert(isAdded), storagePermissionAlert(isAdded), overlayPermissionAlert(isAdded), wifiAlert(), gpsAlert());
    }

    public static Flowable<List<Alert>> watchAllAlerts(Flowable<Boolean> isAdded) {
        // Adds the camera count and the chained network check from allAlerts to the seven sources
        // of watchAlerts.
        return combineAlerts(wifiNetworkAlerts(), cameraSsidAlerts(), locationPermissionAlert(isAdded), storagePermissionAlert(isAdded), overlayPermissionAlert(isAdded), wifiAlert(), gpsAlert(), cameraCountAlert(), allAlerts());
    }

    public static Flowable<Boolean> hasActiveAlert(Flowable<List<Alert>> alerts, boolean dismissableOnly) {
        return alerts.map((alertList) -> anyAlertPresent(dismissableOnly, alertList));
    }

    private static Boolean anyAlertPresent(boolean dismissableOnly, List<Alert> alertList) {
        // With dismissableOnly false any alert counts; otherwise only a dismissable one does, so a
        // list holding just missingOverlayPermission gives false.
        if (!dismissableOnly) {
            return alertList.size() > 0;
        }

        if (alertList.size() == 0) {
            return false;
        } else {
            for (int i = 0; i < alertList.size(); i++) {
                if (alertList.get(i).isDismissable()) {
                    return true;
                }
            }

            return false;
        }
    }

    private static Flowable<List<Alert>> combineAlerts(Flowable<Alert>... alerts) {
        // Whenever any source emits, the latest alert of every source is gathered, empty ones are
        // removed and the rest sorted.
        return Flowable.combineLatest(alerts, (objects) -> toAlertList(objects)).map((alertList) -> sortByPriority(alertList));
    }

    private static List toAlertList(Object[] objects) {
        List<Alert> alerts = new ArrayList(objects.length);

        for (int i = 0; i < objects.length; i++) {
            Alert alert = (Alert) objects[i];

            if (!alert.isNone()) {
                alerts.add(alert);
            }
        }

        return alerts;
    }

    private static int compareAlertPriority(Alert alert1, Alert alert2) {
        return Integer.compare(alert1.getPriority(), alert2.getPriority());
    }

    private static List sortByPriority(List alerts) {
        // Sorts in place by ascending priority; Collections.sort is stable, so sdCardLocked and
        // sdCardRemoved, both priority 7, keep source order with sdCardLocked first.
        Collections.sort(alerts, (alert1, alert2) -> compareAlertPriority((Alert) alert1, (Alert) alert2));
        return alerts;
    }

    //Permissions

    private static Flowable<Alert> storagePermissionAlert(Flowable<Boolean> isAdded) {
        // startWith(true) starts the poll before isAdded emits; each later isAdded value restarts
        // it through switchMap, which re-checks at once because the poll has no initial delay. The
        // boolean itself is ignored.
        return isAdded.startWith(Boolean.valueOf(true)).switchMap((aBoolean) -> storagePermissionsFlow(aBoolean));
    }

    private static Publisher storagePermissionsFlow(Boolean aBoolean) {
        return Flowable.combineLatest(PermissionPoller.pollPermission("android.permission.READ_EXTERNAL_STORAGE"), PermissionPoller.pollPermission("android.permission.WRITE_EXTERNAL_STORAGE"), (pair1, pair2) -> bothStorageGranted(pair1, pair2)).map((b) -> storageAlertFor(b));
    }

    private static Boolean bothStorageGranted(Pair pair1, Pair pair2) {
        // The second element of each pair is the granted flag from PermissionPoller; both
        // permissions must be granted to clear the alert.
        return (Boolean) pair1.second && (Boolean) pair2.second;
    }

    private static Alert storageAlertFor(Boolean bothGranted) {
        if (!bothGranted.booleanValue()) {
            return Alert.missingStoragePermission();
        }

        return Alert.none();
    }

    private static Flowable<Alert> locationPermissionAlert(Flowable<Boolean> isAdded) {
        return isAdded.startWith(Boolean.valueOf(true)).switchMap((aBoolean) -> locationPermissionFlow(aBoolean));
    }

    private static Publisher locationPermissionFlow(Boolean aBoolean) {
        return Flowable.combineLatest(PermissionPoller.pollPermission("android.permission.ACCESS_FINE_LOCATION"), PermissionPoller.pollPermission("android.permission.ACCESS_COARSE_LOCATION"), (pair1, pair2) -> bothLocationGranted(pair1, pair2)).map((b) -> locationAlertFor(b));
    }

    private static Boolean bothLocationGranted(Pair pair1, Pair pair2) {
        return (Boolean) pair1.second && (Boolean) pair2.second;
    }

    private static Alert locationAlertFor(Boolean bothGranted) {
        if (!bothGranted.booleanValue()) {
            return Alert.missingLocationPermission();
        }

        return Alert.none();
    }

    private static Flowable<Alert> overlayPermissionAlert(Flowable<Boolean> isAdded) {
        return isAdded.startWith(Boolean.valueOf(true)).switchMap((aBoolean) -> overlayPermissionFlow(aBoolean));
    }

    private static Publisher overlayPermissionFlow(Boolean aBoolean) {
        return PermissionPoller.pollOverlayPermission().map((allowed) -> overlayAlertFor(allowed));
    }

    private static Alert overlayAlertFor(Boolean allowed) {
        if (!allowed.booleanValue()) {
            return Alert.missingOverlayPermission();
        }

        return Alert.none();
    }

    //Wifi and GPS

    private static Flowable<Alert> gpsAlert() {
        // Maps the Wi-Fi enabled state, so false yields Alert.wifiOff.
        return WifiMonitor.getInstance().observeWifiEnabled().map((enabled) -> gpsAlertFor(enabled));
    }

    private static Alert gpsAlertFor(Boolean enabled) {
        if (!enabled.booleanValue()) {
            return Alert.wifiOff();
        }

        return Alert.none();
    }

    /**
     * allAlerts walks location permission, gpsAlert, wifiAlert, the camera count and finally the
     * network check, moving on only while each step is empty. A non-empty step emits none here,
     * since watchAllAlerts already reports that alert from its own source, and stops the rescan
     * loop; switchMap cancels later steps whenever an earlier one changes.
     */
    private static Publisher chainAlert(Alert location) {
        if (location.isNone()) {
            return gpsAlert().switchMap((gps) -> chainWifiAlert(gps));
        }

        cancelRefresh();
        return Flowable.just(Alert.none());
    }

    private static Publisher chainWifiAlert(Alert gps) {
        if (gps.isNone()) {
            return wifiAlert().switchMap((wifi) -> chainCameraAlert(wifi));
        }

        cancelRefresh();
        return Flowable.just(Alert.none());
    }

    private static Publisher chainCameraAlert(Alert wifi) {
        if (wifi.isNone()) {
            return cameraCountAlert().switchMap((count) -> chainNetworkAlert(count));
        }

        cancelRefresh();
        return Flowable.just(Alert.none());
    }

    private static Publisher chainNetworkAlert(Alert count) {
        if (count.isNone()) {
            // Re-evaluated whenever the scan results or the saved camera configs change, with the
            // latest value of each.
            return Flowable.combineLatest(WifiMonitor.getInstance().observeScanResults(), CameraConfigRepository.getInstance().observeAll(), (results, cameras) -> networkAlertFor(results, cameras))
                    .doOnSubscribe(s -> networkWatchers.incrementAndGet())
                    .doOnCancel(() -> {
                        // The refresh loop is shared: it stops only when the last watcher leaves.
                        if (networkWatchers.decrementAndGet() == 0) {
                            cancelRefresh();
                        }
                    });
        }

        cancelRefresh();
        return Flowable.just(Alert.none());
    }

    private static Boolean hasNoCameras(Integer integer) {
        return integer.intValue() == 0;
    }

    private static Alert noCamerasAlertFor(Boolean aBoolean) {
        if (aBoolean.booleanValue()) {
            return Alert.noCameras();
        }

        return Alert.none();
    }

    private static Alert networkAlertFor(List wifiList, List cameraConfig) {
        // Starts the rescan loop on the first evaluation; later calls do nothing while the handler
        // is set.
        scheduleRefresh();

        //Make sure there are no ssid issues
        for (int i = 0; i < cameraConfig.size(); i++) {
            CameraConfig config = (CameraConfig) cameraConfig.get(i);

            for (int j = 0; j < wifiList.size(); j++) {
                // Any saved camera SSID seen in the scan clears the alert: configs ["CamA"]
                // against a scan of ["Home", "CamA"] gives none. No match, including an empty
                // camera list or empty scan, gives cameraWifiPower.
                if (((ScanResult) wifiList.get(j)).SSID.equals(config.getSsid())) {
                    return Alert.none();
                }
            }
        }

        return Alert.cameraWifiPower();
    }

    private static Flowable<Alert> wifiNetworkAlerts() {
        return CameraServiceConnection.getInstance().observeSdCardLockedSsid().map((ssid) -> isRealSsid(ssid)).map((isReal) -> ssidAlertFor(isReal));
    }

    private static Boolean isRealSsid(String ssid) {
        // Any SSID other than the placeholder "dummy_ssid" raises sdCardLocked; the SSID must be
        // non-null, as equals is called on it.
        return !ssid.equals("dummy_ssid");
    }

    private static Alert ssidAlertFor(Boolean isReal) {
        if (isReal.booleanValue()) {
            return Alert.sdCardLocked();
        }

        return Alert.none();
    }

    private static Flowable<Alert> cameraSsidAlerts() {
        return CameraServiceConnection.getInstance().observeNoSdCardSsid().map((ssid) -> isRealCameraSsid(ssid)).map((isReal) -> cameraSsidAlertFor(isReal));
    }

    private static Boolean isRealCameraSsid(String ssid) {
        // Same placeholder rule as isRealSsid, here raising sdCardRemoved.
        return !ssid.equals("dummy_ssid");
    }

    private static Alert cameraSsidAlertFor(Boolean isReal) {
        if (isReal.booleanValue()) {
            return Alert.sdCardRemoved();
        }

        return Alert.none();
    }

    private static Flowable<Alert> wifiAlert() {
        // Maps the location enabled state, so false yields Alert.gpsOff.
        return LocationMonitor.getInstance().observeEnabled().map((gps) -> wifiAlertFor(gps));
    }

    private static Alert wifiAlertFor(Boolean gps) {
        if (!gps.booleanValue()) {
            return Alert.gpsOff();
        }

        return Alert.none();
    }

    private static Flowable<Alert> cameraCountAlert() {
        return CameraConfigRepository.getInstance().observeCameraCount().map((count) -> hasNoCameras(count)).map((aBoolean) -> noCamerasAlertFor(aBoolean));
    }

    private static Flowable<Alert> allAlerts() {
        // A single true value runs the location permission step once as the chain's first link;
        // the polling inside it still repeats.
        return locationPermissionAlert(Flowable.just(Boolean.valueOf(true))).switchMap((location) -> chainAlert(location));
    }

    private static void scheduleRefresh() {
        if (handler == null) {
            handler = AppExecutors.getInstance().getMainHandler();
            // First rescan after 30 seconds (30000 ms); refresh then reposts itself at the same
            // interval.
            handler.postDelayed(refreshTask, TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS));
        }
    }

    private static void cancelRefresh() {
        if (handler != null) {
            // Removing the pending task and clearing the handler stops the loop; the next
            // networkAlertFor call starts a fresh one.
            handler.removeCallbacks(refreshTask);
        }

        handler = null;
    }

    private static void refresh() {
        // Each run starts a Wi-Fi scan and reposts itself 30 seconds later, but only while the
        // handler is still set.
        if (handler != null) {
            WifiMonitor.getInstance().startScan();
            handler.postDelayed(refreshTask, TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS));
        }
    }
}
