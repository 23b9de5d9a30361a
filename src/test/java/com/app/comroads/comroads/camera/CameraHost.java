package com.app.comroads.comroads.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.wifi.ScanResult;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.comroads.comroads.camera.cameraProcess.controller.CameraController;
import com.app.comroads.comroads.camera.cameraProcess.ipcCommunication.CameraProcessService;
import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.driving.DrivingOverrides;
import com.app.comroads.comroads.location.LocationMonitor;
import com.app.comroads.comroads.testing.Statics;
import com.app.comroads.comroads.utils.AppExecutors;
import com.app.comroads.comroads.wifi.WifiMonitor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.dashcam.DashcamServer;
import timber.log.Timber;

/**
 * The host's part of the camera jobs, what Android would do and no more: a stand-in dashcam on
 * loopback with the camera-address setting pointed at it, CameraServiceConnection bound to a real
 * CameraProcessService, the service's startService replies delivered to its onStartCommand, and
 * the camera's Wi-Fi shown as joined (while in reach, once its network is enabled with the right
 * password) through Robolectric's Wi-Fi and connectivity shadows.
 */
public final class CameraHost implements AutoCloseable {

    /**
     * Android's media stack opening a clip over HTTP: a source the camera does not serve fails to open,
     * where Robolectric's shadow opens it empty. The tracks are the ones {@link #record} hands on.
     */
    @Implements(MediaExtractor.class)
    public static class DeviceMedia extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(path).openConnection();
                if (http.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + path);
                }
            } catch (IOException e) {
                throw CameraHost.<RuntimeException>rethrow(e);
            }
            super.setDataSource(path);
        }
    }

    /** Throws a checked exception where the framework's signature declares it and the shadow's does not. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * The phone's Wi-Fi scan as on a device: a scan takes seconds and answers once, so results come
     * from the host's pump (about once a second), not at each startScan as Robolectric's shadow
     * posts them. Tests that use this host name it and DeviceMedia in {@code @Config(shadows = ...)}.
     */
    @Implements(WifiManager.class)
    public static class DeviceWifi extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean startScan() {
            return true;
        }
    }

    public final DashcamServer camera;
    public final String ssid;
    private volatile String password;
    public final CameraProcessService service;
    public volatile boolean inReach = true;
    /** False while the camera process hangs: its startService replies are never delivered. */
    public volatile boolean replies = true;

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final Set<ConnectivityManager.NetworkCallback> told = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Thread radio;
    private volatile boolean running = true;
    private Network joined;
    private int startId;
    private volatile List<ScanResult> scanResults;
    private long lastScan;

    public CameraHost(DashcamServer.Model model, String ssid, String password) throws Exception {
        this.ssid = ssid;
        this.password = password;
        camera = new DashcamServer(model);
        shadowOf(wifi).setScanResults(new ArrayList<>());
        // Timber's forest outlives each test's app and every app start plants two trees, a FileLogger among
        // them whose writes share the app's disk executor with the event pipeline: only the running app's stay.
        List<Timber.Tree> forest = Timber.forest();
        Timber.uprootAll();
        Timber.plant(forest.subList(Math.max(0, forest.size() - 2), forest.size()).toArray(new Timber.Tree[0]));
        if (Boolean.getBoolean("camera.debug")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            Timber.plant(new Timber.DebugTree());
        }
        System.setProperty("app.camera.url", camera.url());
        // singletons built on an earlier test's app otherwise
        Statics.clearInstances("domain.AppPreferences", "driving.DrivingOverrides", "driving.DrivingDetector",
                "driving.TimedOverride", "driving.UntimedOverride", "location.LocationMonitor", "domain.camera.CameraTripStats",
                "domain.camera.EventsRepo");
        Statics.endEarlierLoops();
        Statics.clear(CameraController.class, "instance");
        Statics.clear(WifiMonitor.class, "instance");
        service = Robolectric.buildService(CameraProcessService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, CameraProcessService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CameraProcessService.class), binder);
        CameraServiceConnection.getInstance().release(); // the previous test's: its camera process ends
        shadowOf(Looper.getMainLooper()).idle();
        ShadowProcess.clearKilledProcesses();
        Statics.clear(CameraServiceConnection.class, "instance");
        CameraServiceConnection.getInstance();
        for (CameraConfig saved : CameraConfigRepository.getInstance().observeAll().timeout(5, TimeUnit.SECONDS).blockingFirst()) {
            CameraConfigRepository.getInstance().deleteCamera(saved.getSsid()).blockingFirst();
        }
        radio = new Thread(this::radio, "host-wifi");
        radio.setDaemon(true);
        radio.start();
        pumpFor(100);
    }

    /** Runs the main looper and delivers started services until the condition holds (at most ms). */
    public boolean pumpUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            pumpOnce();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public void pumpFor(long ms) throws InterruptedException {
        pumpUntil(() -> false, ms);
    }

    private void pumpOnce() {
        shadowOf(Looper.getMainLooper()).idle();
        if (scanResults != null && System.currentTimeMillis() - lastScan > 1000) {
            lastScan = System.currentTimeMillis();
            shadowOf(wifi).setScanResults(scanResults);
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (replies && started.getComponent() != null && CameraProcessService.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, ++startId);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's Wi-Fi: joins the camera's network while it is enabled with the right password. */
    private void radio() {
        while (running) {
            try {
                int netId = -1;
                if (inReach) {
                    for (WifiConfiguration config : new ArrayList<>(wifi.getConfiguredNetworks())) {
                        if (("\"" + ssid + "\"").equals(config.SSID) && ("\"" + password + "\"").equals(config.preSharedKey)
                                && shadowOf(wifi).isNetworkEnabled(config.networkId)) {
                            netId = config.networkId;
                        }
                    }
                }
                if (netId != -1 && joined == null) {
                    WifiInfo info = ShadowWifiInfo.newInstance();
                    shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{10, 0, 0, 2}));
                    shadowOf(info).setSSID("\"" + ssid + "\"");
                    shadowOf(info).setNetworkId(netId);
                    shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
                    shadowOf(wifi).setConnectionInfo(info);
                    NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
                    shadowOf(networkInfo).setExtraInfo("\"" + ssid + "\"");
                    joined = ShadowNetwork.newInstance(1000 + netId);
                    shadowOf(connectivity).addNetwork(joined, networkInfo);
                } else if (netId == -1 && joined != null) {
                    shadowOf(connectivity).removeNetwork(joined);
                    joined = null;
                    WifiInfo info = ShadowWifiInfo.newInstance();
                    shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
                    shadowOf(wifi).setConnectionInfo(info);
                }
                if (joined != null) {
                    for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
                        if (told.add(callback)) {
                            callback.onAvailable(joined);
                        }
                    }
                }
                Thread.sleep(50);
            } catch (Exception e) {
                if (!(e instanceof InterruptedException)) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The phone as the user drives: location allowed, Wi-Fi on, location in high accuracy (the app's LocationMonitor
     * rebuilt to read it), driving enabled through the app's untimed override.
     */
    public void driving() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        LocationMonitor.getInstance().unregister();
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        DrivingOverrides.getInstance().enableUntimedOverride();
        pumpFor(100);
    }

    /** The user's camera, in reach while driving: true once the app has connected to it (at most 40 s). */
    public boolean connect(CameraType type) throws Exception {
        CameraConfigRepository.getInstance().addCamera(new CameraConfig(AppPreferences.getInstance().getUserId(), ssid, password, type)).blockingFirst();
        scan(ssid, "HomeNet");
        driving();
        return pumpUntil(() -> ssid.equals(CameraServiceConnection.getInstance().getConnectedSsid()), 40_000);
    }

    /** Sends the camera process a message as the main process would, replies going to the app's handler. */
    public void send(Message message) throws Exception {
        Field client = CameraServiceConnection.class.getDeclaredField("clientMessenger");
        client.setAccessible(true);
        message.replyTo = (Messenger) client.get(CameraServiceConnection.getInstance());
        new Messenger(service.onBind(new Intent(app, CameraProcessService.class))).send(message);
    }

    /**
     * Records a clip on the camera and hands what the camera serves for it to the media shadows the
     * download reads through, as Android's media stack reads it over HTTP: a video track and an audio track.
     */
    public DashcamServer.Clip record(Date start, int seconds, boolean event, byte[] video, byte[] audio) throws IOException {
        DashcamServer.Clip clip = camera.record(start, seconds, event, video);
        String url = camera.url() + clip.path();
        byte[] served;
        try (InputStream in = new URL(url).openStream()) {
            served = okio.Okio.buffer(okio.Okio.source(in)).readByteArray();
        }
        MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        videoFormat.setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // one sample: the shadow extractor fills the buffer from its position, which the app leaves at the end
        videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, served.length);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url), MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), audio);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url), videoFormat, served);
        return clip;
    }

    /** The camera's Wi-Fi password (the user may change it on the camera). */
    public void setPassword(String password) {
        this.password = password;
    }

    /** The networks the phone's Wi-Fi scans find from now on. */
    public void scan(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String name : ssids) {
            results.add(ShadowScanResult.newInstance(name, "00:11:22:33:44:0" + results.size(), "[WPA2-PSK-CCMP][ESS]", -50 - results.size(), 2412));
        }
        shadowOf(wifi).setScanResults(results);
        scanResults = results;
    }

    /** Clicks the view (or its clickable ancestor) showing this text. */
    public static boolean clickText(View root, String text) {
        View view = findText(root, text);
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            return false;
        }
        view.performClick();
        return true;
    }

    public static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts the screen shows, in view order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    @Override
    public void close() throws Exception {
        // Lets the camera work still queued on the app's serial executor end before the camera goes.
        CountDownLatch idle = new CountDownLatch(1);
        AppExecutors.getInstance().getSerialExecutor().execute(idle::countDown);
        pumpUntil(() -> idle.getCount() == 0, 60_000);
        running = false;
        radio.join(1000);
        camera.stop();
        System.clearProperty("app.camera.url");
    }

}
