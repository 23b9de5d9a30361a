/*
 * Watches Wi-Fi for scanning and connectivity. On construction it subscribes to the
 * driving-override flag and runs a 30-second ticker: ticks while enabled trigger a Wi-Fi scan,
 * ticks while disabled refresh the camera detector's last detection. Scan results and Wi-Fi state
 * are exposed as streams backed by broadcast receivers registered per subscription and
 * unregistered on the main thread when disposed. observeConnected chains Wi-Fi enabled, Wi-Fi
 * network connected and a periodic HTTP ping, with each stage switching off the later ones when it
 * turns false. Values are dropped while the app reports stopped.
 */
package com.app.comroads.comroads.wifi;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.CameraDetector;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.driving.DrivingOverrides;
import com.app.comroads.comroads.utils.PermissionUtils;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.FlowableEmitter;
import io.reactivex.Scheduler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class WifiMonitor {

    @SuppressLint("StaticFieldLeak")
    private static volatile WifiMonitor instance;

    /**
     * Ping settings built once per instance; checkInternet reuses them for every connectivity
     * check.
     */
    private final com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings pingClient;
    /**
     * Holds only the override-driven scan ticker; stopScanning disposes it for good.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    WifiManager wifiManager;
    /**
     * Application context, so registered receivers do not pin an activity.
     */
    private Context context;


    /**
     * Wi-Fi adapter states by integer code; codes outside 0 to 4 are treated as unknown.
     */
    public enum WifiState {
        DISABLING (0, "disabling"),
        DISABLED (1, "disabled"),
        ENABLING (2, "enabling"),
        ENABLED (3, "enabled"),
        UNKNOWN (4, "unknown");

        public final int code;
        public final String description;

        public static WifiState fromCode (int code) {
            switch (code) {
                case 0:
                    return DISABLING;
                case 1:
                    return DISABLED;
                case 2:
                    return ENABLING;
                case 3:
                    return ENABLED;
                case 4:
                    return UNKNOWN;
                default:
                    return UNKNOWN;
            }
        }

        WifiState(int state, String desc) {
            this.code = state;
            this.description = desc;
        }

        @Override
        public String toString() {
            return "WifiState{" +
                    "state=" + code +
                    ", description='" + description + '\'' +
                    '}';
        }
    }

    public static WifiMonitor getInstance() {
        if (instance == null) {
            synchronized (WifiMonitor.class) {
                if (instance == null) {
                    // Building the monitor also builds DrivingOverrides and starts the scan
                    // ticker, so the first getInstance call has side effects.
                    instance = new WifiMonitor(
                            AppController.getInstance(),
                            AppController.getInstance().getWifiManager(),
                            DrivingOverrides.getInstance());
                }
            }
        }
        return instance;
    }

    private WifiMonitor(Context appContext, WifiManager manager, DrivingOverrides drivingOverrides) {
        int id = AppPreferences.getInstance().getUserId();
        context = appContext.getApplicationContext();
        wifiManager = manager;
        // The host comes from the app.ping.url system property when set; user id and construction
        // time are appended once, so every ping from this instance sends the same time value.
        pingClient = com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings
                .builder()
                .host(System.getProperty("app.ping.url", "http://api.service.example:5000/api/ping") + "?t="+ id +"&time="+new Date().getTime())
                .port(5000)
                .initialInterval(0)
                .timeout((int) TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS))
                .interval((int) TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS))
                .strategy(new InternetCheckStrategy())
                .build();

        // distinctUntilChanged ignores repeats, and switchMap drops the old ticker whenever the
        // flag flips; for example, enabled true gives scans at 0 s, 30 s, 60 s, and a switch to
        // false replaces them with detection refreshes on a fresh 30-second cycle.
        disposables
                .add(
                        drivingOverrides
                                .observeEnabled()
                                .distinctUntilChanged()
                                .switchMap(WifiMonitor::createScanTimer)
                                .observeOn(io.reactivex.schedulers.Schedulers.io())
                                .filter((Predicate<Pair>) WifiMonitor::isUnrestrictedScan)
                                .subscribe((Consumer<Pair>) this::onScanTick)
                );
    }

    public void enableWifi() {
        wifiManager.setWifiEnabled(true);
    }

    public void disableWifi() {
        wifiManager.setWifiEnabled(false);
    }

    public io.reactivex.Flowable<List<ScanResult>> observeScanResults() {
        IntentFilter scanIntentFilter = new IntentFilter();
        scanIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        scanIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Each subscriber gets its own receiver; LATEST keeps only the newest result list if the
        // subscriber falls behind.
        return io.reactivex.Flowable.create(emitter -> subscribeScanResults(scanIntentFilter, emitter), io.reactivex.BackpressureStrategy.LATEST);
    }

    private void subscribeScanResults(IntentFilter intentFilter, FlowableEmitter<List<ScanResult>> emitter) {
        BroadcastReceiver broadcastReceiver = createScanReceiver(emitter);
        context.registerReceiver(broadcastReceiver, intentFilter);
        // Unregistering is tied to disposal and runs on the main thread, whichever thread
        // disposes.
        emitter.setDisposable(createMainThreadDisposable(() -> unregisterScanReceiver(broadcastReceiver)));
    }

    private void unregisterScanReceiver(BroadcastReceiver broadcastReceiver) {
        unregisterSafely(context, broadcastReceiver);
    }

    public io.reactivex.Flowable<Boolean> observeWifiEnabled() {
        // Every subscription registers a new state receiver; share lets concurrent subscribers of
        // this one stream use a single receiver, while logging runs once per subscriber.
        return createStateFilter()
                .map(WifiMonitor::mapToBoolean)
                .share()
                .doOnNext((Consumer<Boolean>) WifiMonitor::logWifiState);
    }

    private static Boolean mapToBoolean(WifiState state) {
        // Only ENABLED maps to true; ENABLING, DISABLING and UNKNOWN all count as off.
        return state.equals(WifiState.ENABLED);
    }

    private static void logWifiState(Boolean isOn) {
        timber.log.Timber.d("Wifi is %s", isOn ? "on" : "off");
    }

    public io.reactivex.Flowable<Boolean> observeConnected() {
        // A false at any stage flows on as false, because the checkers return just(false) rather
        // than stopping; for example, Wi-Fi off yields false without any ping, while Wi-Fi on and
        // connected yields a ping result every 5 seconds.
        return observeWifiEnabled()
                .distinctUntilChanged()
                .share()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .switchMap(this::checkConnectivity)
                .filter((Predicate<Boolean>) WifiMonitor::isUnrestrictedWifi)
                .switchMap(this::checkInternet)
                .filter((Predicate<Boolean>) WifiMonitor::isUnrestrictedInternet);
    }

    private org.reactivestreams.Publisher<Boolean> checkConnectivity(Boolean isWifiEnabled) {
        // While Wi-Fi is on, network changes are watched and reduced to a distinct connected flag;
        // switchMap upstream drops this watch when Wi-Fi goes off.
        return isWifiEnabled ?
                com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
                        .observeNetworkConnectivity(context.getApplicationContext())
                        .map(WifiMonitor::isConnected)
                        .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                        .distinctUntilChanged()
                        .doOnNext((Consumer<Boolean>) WifiMonitor::logConnected)
                : io.reactivex.Flowable.just(false);
    }

    private static Boolean isConnected(com.github.pwittchen.reactivenetwork.library.rx2.Connectivity info) {
        // Both the type check and the CONNECTED state are required; a network still connecting
        // gives false.
        return info.type() == 1 && info.state().equals(NetworkInfo.State.CONNECTED);
    }

    private static void logConnected(Boolean isConnected) {
        timber.log.Timber.d("Wifi %s connected", isConnected ? "is" : "is not");
    }

    private static boolean isUnrestrictedWifi(Boolean value) {
        return !AppController.getInstance().isStopped();
    }

    private org.reactivestreams.Publisher<Boolean> checkInternet(Boolean isConnectedToWifi) {
        // Pings only while connected to Wi-Fi; a disconnect swaps the periodic ping for a single
        // false.
        return isConnectedToWifi ?
                com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
                        .observeInternetConnectivity(pingClient)
                        .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                        .doOnNext((Consumer<Boolean>) WifiMonitor::logInternetStatus)
                : io.reactivex.Flowable.just(false);
    }

    private static void logInternetStatus(Boolean isConnected) {
        timber.log.Timber.d("Phone %s connected to internet", isConnected ? "is" : "is not");
    }

    private static boolean isUnrestrictedInternet(Boolean value) {
        return !AppController.getInstance().isStopped();
    }

    public void removeConfiguredNetworks(CameraConfig cameraConfig) {
        List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();
        // A null or empty list of saved networks leaves nothing to do.
        if (wifiConfigs != null && wifiConfigs.size() > 0) {
            for (int i = wifiConfigs.size() - 1; i >= 0; i--) {
                WifiConfiguration wifiConfig = wifiConfigs.get(i);
                // Saved SSIDs are stored with quotes, so they are stripped and both sides
                // lower-cased; for example a saved "\"CamNet\"" matches a configured camnet.
                if (wifiConfig != null && wifiConfig.SSID != null
                        && wifiConfig.SSID.replaceAll("\"", "").toLowerCase().equals(cameraConfig.getSsid().toLowerCase())) {
                    try {
                        wifiManager.removeNetwork(wifiConfig.networkId);
                    } catch (Exception e) {
                        timber.log.Timber.d(e, "Could not remove network");
                    }
                }
            }
        }
    }

    public void stopScanning() {
        // Nothing re-adds the ticker afterwards, and getInstance keeps returning this instance, so
        // scanning stays off for the life of the process.
        disposables.dispose();
    }

    private io.reactivex.Flowable<WifiState> createStateFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Each subscriber registers its own receiver for state changes; LATEST keeps only the
        // newest state under backpressure.
        return io.reactivex.Flowable.create(emitter -> subscribeState(intentFilter, emitter), io.reactivex.BackpressureStrategy.LATEST);
    }

    private void subscribeState(IntentFilter intentFilter, FlowableEmitter<WifiState> emitter) {
        BroadcastReceiver broadcastReceiver = createStateReceiver(emitter);
        context.registerReceiver(broadcastReceiver, intentFilter);
        emitter.setDisposable(createMainThreadDisposable(() -> unregisterStateReceiver(broadcastReceiver)));
    }

    private void unregisterStateReceiver(BroadcastReceiver broadcastReceiver) {
        unregisterSafely(context, broadcastReceiver);
    }

    public void startScan() {
        // Without the location permissions the scan request is skipped silently.
        if (hasLocationPermission()) {
            //noinspection deprecation
            wifiManager.startScan();
        }
    }

    private BroadcastReceiver createScanReceiver(FlowableEmitter<List<ScanResult>> emitter) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent contents are ignored; results are read from the manager, and only
                // when Wi-Fi is on and the permissions are held.
                if (
                        wifiManager != null
                                && wifiManager.isWifiEnabled()
                                && hasLocationPermission()
                        ) {
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    timber.log.Timber.d("Got %d scan results", scanResults.size());
                    // Results are logged even while the app is stopped but passed on only when it
                    // is not.
                    if (!AppController.getInstance().isStopped()) {
                        emitter.onNext(scanResults);
                    }
                }
            }
        };
    }

    boolean hasLocationPermission() {
        return PermissionUtils.hasPermissions(context, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    private BroadcastReceiver createStateReceiver(FlowableEmitter<WifiState> emitter) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!AppController.getInstance().isStopped()) {
                    // A missing extra defaults to 4, which fromCode maps to UNKNOWN.
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 4);
                    emitter.onNext(WifiState.fromCode(state));
                }
            }
        };
    }

    private io.reactivex.disposables.Disposable createMainThreadDisposable(io.reactivex.functions.Action unregister) {
        // Wraps the unregister action so that disposal, from any thread, performs it on the main
        // thread.
        return io.reactivex.disposables.Disposables.fromAction((io.reactivex.functions.Action) () -> runOnMain(unregister));
    }

    // Runs the action on the main thread, directly if already there
    private void runOnMain(io.reactivex.functions.Action action) throws Exception {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            action.run();
        } else {
            // A one-off main-thread worker runs the action and is disposed by runAndDispose right
            // after.
            Scheduler.Worker inner = io.reactivex.android.schedulers.AndroidSchedulers.mainThread().createWorker();
            inner.schedule(() -> runAndDispose(action, inner));
        }
    }

    private void runAndDispose(io.reactivex.functions.Action action, Scheduler.Worker inner) {
        try {
            // Errors are logged rather than thrown, and the worker is disposed either way.
            action.run();
        } catch (Exception e) {
            logError("Could not unregister receiver in UI Thread", e);
        }
        inner.dispose();
    }

    private void unregisterSafely(Context context, BroadcastReceiver receiverWrapper) {
        try {
            // Unregistering a receiver twice throws; catching it makes a repeated dispose
            // harmless.
            context.unregisterReceiver(receiverWrapper);
        } catch (Exception e){
            logError("receiver was already unregistered", e);
        }
    }

    private void logError(String s, Exception e) {
        timber.log.Timber.w(s, e);
    }

    private static org.reactivestreams.Publisher<Pair> createScanTimer(Boolean isEnabled) {
        // The interval emits its first tick immediately, then every 30 s, each paired with the
        // fixed flag so onScanTick knows which action to take.
        return io.reactivex.Flowable.combineLatest(
                io.reactivex.Flowable.interval(0L, 30, TimeUnit.SECONDS),
                io.reactivex.Flowable.just(isEnabled),
                Pair::create
        );
    }

    private static boolean isUnrestrictedScan(Pair value) {
        return !AppController.getInstance().isStopped();
    }

    private void onScanTick(Pair scanTick) {
        // The Pair is untyped, so the flag is cast back from the second element.
        boolean isEnabled = (boolean) scanTick.second;
        if (isEnabled) {
            timber.log.Timber.d("Timer is up, performing wifi scan");
            startScan();
        } else {
            CameraDetector.refreshLastDetection();
        }
    }

    /**
     * Replaces the connectivity check so that a 200 reply also counts as online, besides the
     * response code the strategy requires.
     */
    private static class InternetCheckStrategy extends com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.strategy.WalledGardenInternetObservingStrategy {
        @Override
        protected Boolean isConnected(String url, int connectTimeoutMillis, int readTimeoutMillis, int requiredResponseCode, com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.error.ErrorHandler listener) {
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = createHttpUrlConnection(url, connectTimeoutMillis, readTimeoutMillis);
                int responseCode = urlConnection.getResponseCode();
                return responseCode == requiredResponseCode || responseCode == 200;
            } catch (IOException e) {
                listener.handleError(e, "Could not establish connection with WalledGardenStrategy");
            } finally {
                // The connection is closed on every path, whether the check succeeded or failed.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return false;
        }
    }
}
