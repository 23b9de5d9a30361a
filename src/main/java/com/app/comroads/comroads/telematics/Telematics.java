package com.app.comroads.comroads.telematics;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.y;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.CameraDetector;
import com.app.comroads.comroads.domain.cameraHistory.CameraHistory;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.domain.events.Event;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.domain.telematics.TelematicsReporter;
import com.app.comroads.comroads.domain.trips.TripStartGate;
import com.app.comroads.comroads.domain.trips.TripsRepo;
import com.app.comroads.comroads.driving.DrivingOverrides;
import com.app.comroads.comroads.wifi.WifiMonitor;
import com.app.comroads.comroads.services.KillAppService;
import com.app.comroads.comroads.services.TurnOnWifiService;
import com.app.comroads.comroads.ui.screens.SplashScreenActivity;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.CallbackBinder;
import com.app.comroads.comroads.utils.PermissionUtils;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.d_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Telematics extends Service implements CallbackBinder.Callback {
    private CallbackBinder binder = new CallbackBinder();

    private GravityTracker sensors;
    private LocationTracker locationTracker;
    private BoundingBox boundingBox;
    private List<TelematicsSample> pendingPoints;

    private int activeCount = 0;
    private boolean running = false;
    private boolean destroyed = false;

    private io.reactivex.b.b_2 disposables = new io.reactivex.b.b_2();

    /// Public API
    public static void startTracking() {
        AppController.getInstance().bindServiceSafely(serviceIntent());
    }

    public static void shutDown() {
        b.a.a_2.b("Shut Down");
        AppController.getInstance().stopService(serviceIntent());
    }

    static Intent serviceIntent() {
        return new Intent(AppController.getInstance(), Telematics.class);
    }

    /// Telematics Service Lifecycle
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        initFields();
        subscribeStreams();
    }

    @Override
    public void onEvent() {
        Notification notification = buildNotification(false);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.sound = null;
            notification.audioAttributes = null;
        }

        android.support.v4.content.a_2.a(this, serviceIntent());

        startForeground(1337, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        binder.setListener(this);

        return binder;
    }

    @Override
    public void onDestroy() {
        b.a.a_2.b("Destroying");

        destroyed = true;

        disposables.l_();
        stopTrackingInternal();
        stopForegroundMode();
        super.onDestroy();
    }

    /// Configuration
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel("comroads_channel");

            if (channel == null) {
                CharSequence name = getString(R.string.notification_chanel_comroads);
                NotificationChannel c = new NotificationChannel("comroads_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
                c.setSound(null, null);
                c.setShowBadge(false);
                notificationManager.createNotificationChannel(c);
            }
        }
    }

    private void subscribeStreams() {
        d_2<Location> locationStream = locationTracker.locationStream().a(
                io.reactivex.i.a_2.d());
        disposables.a(
                sensors.eventStream()
                        .b(Telematics::tripStartSignal)
                        .i(Telematics::cameraEventSource)
                        .d(Telematics::createTelematicEvent)
                        .b(Telematics::logTelematicEvent)
                        .b(Telematics::processTelematicEvent)
                        .n(),
                locationStream.c((Location l) -> updateLocation(l)),

                // collect a sample every 5 seconds, with a location arriving within 100ms
                // or else the last known one.
                d_2.a(5L, 5L, TimeUnit.SECONDS)
                        .b((Long aLong) -> onTick(aLong))
                        .b((TelematicsSample heading) -> sampleLocation(locationStream, heading))
                        .a(io.reactivex.i.a_2.b())
                        .c((TelematicsSample telematic) -> onSample(telematic)),

                TripStartGate.tripActive(
                        CameraDetector.observeCamera(CameraConfigRepository.getInstance(), WifiMonitor.getInstance()),
                        CameraDetector.observeState())
                        .a(io.reactivex.i.a_2.a())
                        .c((Boolean aBoolean) -> onTripStateChanged(aBoolean)),

                TripStartGate.wifiOffWarning(
                        DrivingOverrides.getInstance().observeDriving(),
                        WifiMonitor.getInstance().observeWifiState())
                .a(io.reactivex.a.b.a_2.a())
                .f()
                .c((Boolean aBoolean) -> onWifiStateChanged(aBoolean))
        );
    }

    private static org.a.b_2 tripStartSignal(Object v) {
        return CameraDetector.observeCamera(CameraConfigRepository.getInstance(), WifiMonitor.getInstance()).c(1L);
    }

    private static org.a.b_2 cameraEventSource(CameraConfig c) {
        b.a.a_2.b("Telematic event");
        if (c.usesHistory()) {
            int userId = AppPreferences.getInstance().getUserId();
            return d_2.b(() -> loadCameraHistory(userId))
                    .b(io.reactivex.i.a_2.b())
                    .d(Telematics::latestSsid);
        }
        return d_2.a(c.getSsid());
    }

    private static List loadCameraHistory(int userId) {
        return AppDatabase.getInstance().cameraHistoryDao().getForUser(userId);
    }

    private static String latestSsid(List infoList) {
        return ((CameraHistory) infoList.get(infoList.size() - 1)).getSsid();
    }

    private static Event createTelematicEvent(String aDegreesString) {
        return Event.createNow("TELEMATIC", aDegreesString);
    }

    private static void logTelematicEvent(Event event) {
        b.a.a_2.b("Telematic Event* %s", event.toString());
    }

    private static org.a.b_2 processTelematicEvent(Event event) {
        return EventsManager.getInstance().processEvent(event);
    }

    private void updateLocation(Location location) {
        if (!AppController.getInstance().isStopped()) {
            TelematicsReporter.getInstance().setLastLocation(new LatLng(location.getLatitude(), location.getLongitude()));
            boundingBox.include(location);
        }
    }

    private org.a.b_2 onTick(Long aLong) {
        return d_2.b(this::latestLocation);
    }

    private TelematicsSample latestLocation() {
        return sensors.takeSample();
    }

    private org.a.b_2 sampleLocation(d_2<Location> aLocationStream, TelematicsSample aSample) {
        return aLocationStream.c(1L)
                .a(100L, TimeUnit.MILLISECONDS, d_2.a(locationTracker.lastKnownLocation()))
                .d((Location aLoc) -> applyLocation(aSample, aLoc))
                ;
    }

    private static TelematicsSample applyLocation(TelematicsSample sample, Location l) {
        if(!l.getProvider().equals("dummy provider")) {
            sample.setLatitude((float) l.getLatitude());
            sample.setLongitude((float) l.getLongitude());
            sample.setSpeed(l.getSpeed());
        }

        return sample;
    }

    private void onSample(TelematicsSample telematic) {
        if (running && !AppController.getInstance().isStopped()) {
            SpeedAverager.getInstance().addSpeed(
                    SpeedAverager.metersPerSecondToKmh(telematic.getSpeed()));
            pendingPoints.add(telematic);

            Location location = new Location("");
            location.setLatitude(telematic.getLatitude());
            location.setLongitude(telematic.getLongitude());
            TripsRepo.getInstance().onLocation(location);

            b.a.a_2.b("IDX: %d", pendingPoints.size());
            if (pendingPoints.size() != 0 && pendingPoints.size() % 10 == 0) {
                b.a.a_2.b("new report");
                TelematicsReporter.getInstance().submitSamples(pendingPoints, boundingBox, false);
                boundingBox.reset();
                pendingPoints.clear();
            }
        }
    }

    private void onTripStateChanged(Boolean aBoolean) {
        showNotification(aBoolean);

        if (aBoolean && !AppController.getInstance().isStopped()) {
            startTrackingInternal();
        } else {
            stopTrackingInternal();
        }
    }

    private void onWifiStateChanged(Boolean aBoolean) {
        if (aBoolean)
            showWifiOffNotification();
        else
            cancelWifiOffNotification();
    }

    /// Init state
    private void initFields() {
        sensors = new GravityTracker();
        locationTracker = new LocationTracker();

        boundingBox = new BoundingBox();
        pendingPoints = new ArrayList<>();
    }

    /// Implementation
    @SuppressLint("MissingPermission")
    private void startTrackingInternal() {
        b.a.a_2.b("++ GO");
        if (!running && !destroyed) {
            activeCount++;
            running = true;

            Analytics.getInstance().trackTelematicsGoStop(true, activeCount);

            sensors.startListening();

            if (PermissionUtils.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION"))
                locationTracker.start();
            else
                b.a.a_2.b("Location Permission Failed !!!");
        }
    }

    private void stopTrackingInternal() {
        b.a.a_2.b("++ Stop");
        if (running) {
            SpeedAverager.getInstance().reset();

            activeCount--;
            running = false;

            sensors.stopListening();
            locationTracker.stop();
            // send the samples collected since the last report
            if (!AppController.getInstance().isStopped()) {
                b.a.a_2.b("last report");
                TelematicsReporter.getInstance().submitSamples(pendingPoints, boundingBox, destroyed);
            }
            boundingBox.reset();
            pendingPoints.clear();

            Analytics.getInstance().trackTelematicsGoStop(false, activeCount);
        }
    }

    private void stopForegroundMode() {
        stopForeground(true);
    }

    private void showWifiOffNotification() {
        Notification n = buildWifiOffNotification();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1339, n);
    }

    private void cancelWifiOffNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1339);
    }

    private Notification buildWifiOffNotification() {
        return new y.c(this, "comroads_channel")
                .b(-1)
                .a(getString(R.string.notification_wifi_off_title))
                .b(getString(R.string.notification_wifi_off_content))
                .a(turnOnWifiPendingIntent())
                .a(R.drawable.logo_statusbar_48)
                .b();
    }

    private Notification buildNotification(boolean up) {
        return new y.c(this, "comroads_channel")
                .a(true)
                .b(getString(up ? R.string.notification_message_connected : R.string.notification_message_standby))
                .a(getString(R.string.notification_title))
                .a(splashPendingIntent())
                .a(R.drawable.logo_statusbar_48)
                .a(shutDownAction())
                .b();
    }

    private PendingIntent turnOnWifiPendingIntent() {
        return PendingIntent.getService(this, 0, TurnOnWifiService.turnOnWifiIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent splashPendingIntent() {
        return PendingIntent.getActivity(this, 0, SplashScreenActivity.createIntent(), Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private y.a_2 shutDownAction() {
        return new y.a_2(R.drawable.ic_power_black_32dp,
                getString(R.string.nav_drawer_shut_down),
                killAppPendingIntent());
    }

    private PendingIntent killAppPendingIntent() {
        return PendingIntent.getService(this, 0, KillAppService.killAppIntent(), PendingIntent.FLAG_ONE_SHOT);
    }

    private void showNotification(boolean up) {
        if (!AppController.getInstance().isStopped()) {
            Notification n = buildNotification(up);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1337, n);
        }
    }

}
