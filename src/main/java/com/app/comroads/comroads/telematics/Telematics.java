/*
 * Runs trip telematics as a bound service. On creation it sets up the notification channel, the
 * gravity and location trackers, and a group of reactive subscriptions held in one
 * CompositeDisposable. A trip gate stream starts and stops tracking. While tracking runs, a
 * 5-second timer combines a sensor sample with a location fix, and each batch of 10 samples is
 * submitted with its bounding box to TelematicsReporter. Sensor results also trigger camera
 * lookups that become TELEMATIC events, and a combined driving/Wi-Fi stream shows or cancels a
 * Wi-Fi off notification.
 */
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
import android.support.v4.app.NotificationCompat;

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

import io.reactivex.Flowable;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Telematics extends Service implements CallbackBinder.Callback {
    /**
     * Returned from onBind, which registers this service as the binder's listener for the Callback
     * interface it implements.
     */
    private CallbackBinder binder = new CallbackBinder();

    private GravityTracker sensors;
    private LocationTracker locationTracker;
    private BoundingBox boundingBox;
    /**
     * Holds the samples collected since the last submission; it is cleared after every report,
     * whether periodic or final.
     */
    private List<TelematicsSample> pendingPoints;

    /**
     * Incremented on each start and decremented on each stop. Both steps are guarded by running,
     * so it is 1 while tracking and 0 otherwise, and it is passed to analytics.
     */
    private int activeCount = 0;
    private boolean running = false;
    /**
     * Set in onDestroy, so tracking can no longer start and the final report is marked as made
     * during teardown.
     */
    private boolean destroyed = false;

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /// Public API
    public static void startTracking() {
        // Binds the service instead of starting it; onEvent later promotes it to a foreground
        // service.
        AppController.getInstance().bindServiceSafely(serviceIntent());
    }

    public static void shutDown() {
        Timber.d("Shut Down");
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

        // Below Android O the notification's sound and audio attributes are cleared here; from O
        // on, the silent channel covers that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.sound = null;
            notification.audioAttributes = null;
        }

        // Starts the service in foreground mode before startForeground. Id 1337 is the same id
        // that showNotification posts to, so later connected or standby texts replace this
        // notification.
        android.support.v4.content.ContextCompat.startForegroundService(this, serviceIntent());

        startForeground(1337, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Registers this service as the binder's listener before the binder is handed out.
        binder.setListener(this);

        return binder;
    }

    @Override
    public void onDestroy() {
        Timber.d("Destroying");

        // Set before stopping, so the final submission is flagged and any later start request is
        // refused.
        destroyed = true;

        // Disposing first ends every stream, so no trip-state emission can restart tracking during
        // teardown.
        disposables.dispose();
        stopTrackingInternal();
        stopForegroundMode();
        super.onDestroy();
    }

    /// Configuration
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel("comroads_channel");

            // The channel is created only once, silent, without a badge and at default importance;
            // both notifications post to it.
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
        // One location stream, delivered on a new thread, is shared by the location updates and
        // the 5-second sampler.
        Flowable<Location> locationStream = locationTracker.locationStream().observeOn(
                io.reactivex.schedulers.Schedulers.newThread());
        // Five subscriptions are held. In the first, each sensor result starts a lookup of the
        // first nearby camera, switchMap drops a pending camera source when a newer camera
        // arrives, and each SSID becomes a TELEMATIC event for EventsManager. The second feeds
        // real fixes into updateLocation. The third is the 5-second sampler. The trip gate stream
        // drives tracking. The driving/Wi-Fi stream drives the Wi-Fi off notification.
        disposables.addAll(
                sensors.observeResults()
                        .flatMap(Telematics::tripStartSignal)
                        .switchMap(Telematics::cameraEventSource)
                        .map(Telematics::createTelematicEvent)
                        .doOnNext(Telematics::logTelematicEvent)
                        .flatMap(Telematics::processTelematicEvent)
                        .subscribe(),
                locationStream.subscribe((Location l) -> updateLocation(l)),

                // collect a sample every 5 seconds, with a location arriving within 100ms
                // or else the last known one.
                Flowable.interval(5L, 5L, TimeUnit.SECONDS)
                        .flatMap((Long aLong) -> onTick(aLong))
                        .flatMap((TelematicsSample heading) -> sampleLocation(locationStream, heading))
                        .observeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe((TelematicsSample telematic) -> onSample(telematic)),

                TripStartGate.canStartTrip(
                        CameraDetector.matchNearbyCameras(CameraConfigRepository.getInstance(), WifiMonitor.getInstance()),
                        CameraDetector.isCameraNearby())
                        .observeOn(io.reactivex.schedulers.Schedulers.computation())
                        .subscribe((Boolean aBoolean) -> onTripStateChanged(aBoolean)),

                TripStartGate.zipAnd(
                        DrivingOverrides.getInstance().observeDriving(),
                        WifiMonitor.getInstance().observeWifiEnabled())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe((Boolean aBoolean) -> onWifiStateChanged(aBoolean))
        );
    }

    private static org.reactivestreams.Publisher<CameraConfig> tripStartSignal(Object v) {
        // Emits only the first matching camera for each sensor result and then completes.
        return CameraDetector.matchNearbyCameras(CameraConfigRepository.getInstance(), WifiMonitor.getInstance()).take(1L);
    }

    private static org.reactivestreams.Publisher<String> cameraEventSource(CameraConfig c) {
        Timber.d("Telematic event");
        // A dummy config falls back to the user's camera history, loaded on the io scheduler; an
        // empty history emits nothing, so no event is created.
        if (c.isDummy()) {
            int userId = AppPreferences.getInstance().getUserId();
            return Flowable.fromCallable(() -> loadCameraHistory(userId))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .filter(h -> !h.isEmpty())
                    .map(Telematics::latestSsid);
        }
        return Flowable.just(c.getSsid());
    }

    private static List loadCameraHistory(int userId) {
        return AppDatabase.getInstance().cameraHistoryDao().findByUserId(userId);
    }

    private static String latestSsid(List infoList) {
        // Takes the last entry of the list, in the order the DAO returns it.
        return ((CameraHistory) infoList.get(infoList.size() - 1)).getSsid();
    }

    private static Event createTelematicEvent(String ssid) {
        return Event.createNow("TELEMATIC", ssid);
    }

    private static void logTelematicEvent(Event event) {
        Timber.d("Telematic Event* %s", event.toString());
    }

    private static org.reactivestreams.Publisher processTelematicEvent(Event event) {
        return EventsManager.getInstance().processEvent(event);
    }

    private synchronized void updateLocation(Location location) {
        // Shares its lock with onSample and stopTrackingInternal, which read and reset the same
        // bounding box. Fixes that arrive after the app has stopped neither update the reporter
        // nor widen the box.
        if (!AppController.getInstance().isStopped()) {
            TelematicsReporter.getInstance().setLastLocation(new LatLng(location.getLatitude(), location.getLongitude()));
            boundingBox.include(location);
        }
    }

    private org.reactivestreams.Publisher<TelematicsSample> onTick(Long aLong) {
        // The sensor sample is taken lazily, when the tick arrives on the timer's thread.
        return Flowable.fromCallable(this::takeSensorSample);
    }

    private TelematicsSample takeSensorSample() {
        return sensors.takeSample();
    }

    private org.reactivestreams.Publisher<TelematicsSample> sampleLocation(Flowable<Location> aLocationStream, TelematicsSample aSample) {
        // Waits at most 100 ms for a real fix. Since the location processor replays its latest
        // value, a current fix can arrive without a new GPS update; otherwise the placeholder from
        // lastKnownLocation is used.
        return aLocationStream.take(1L)
                .timeout(100L, TimeUnit.MILLISECONDS, Flowable.just(locationTracker.lastKnownLocation()))
                .map((Location aLoc) -> applyLocation(aSample, aLoc))
                ;
    }

    private static TelematicsSample applyLocation(TelematicsSample sample, Location l) {
        // With the placeholder, latitude, longitude and speed stay as the sensor sample set them.
        if(!l.getProvider().equals("dummy provider")) {
            sample.setLatitude((float) l.getLatitude());
            sample.setLongitude((float) l.getLongitude());
            sample.setSpeed(l.getSpeed());
        }

        return sample;
    }

    private synchronized void onSample(TelematicsSample telematic) {
        // Samples are dropped unless tracking is running and the app is not stopped.
        if (running && !AppController.getInstance().isStopped()) {
            // Speed is converted from m/s to km/h before averaging; for example, 15 m/s becomes 54
            // km/h.
            SpeedAverager.getInstance().addSpeed(
                    SpeedAverager.metersPerSecondToKmh(telematic.getSpeed()));
            pendingPoints.add(telematic);

            // A Location with an empty provider carries only the sample's coordinates to
            // TripsRepo.
            Location location = new Location("");
            location.setLatitude(telematic.getLatitude());
            location.setLongitude(telematic.getLongitude());
            TripsRepo.getInstance().onLocation(location);

            Timber.d("IDX: %d", pendingPoints.size());
            // Submits every 10 samples, about every 50 seconds at one sample per 5-second tick,
            // then starts a fresh box and list.
            if (pendingPoints.size() != 0 && pendingPoints.size() % 10 == 0) {
                Timber.d("new report");
                TelematicsReporter.getInstance().submitSamples(pendingPoints, boundingBox, false);
                boundingBox.reset();
                pendingPoints.clear();
            }
        }
    }

    private void onTripStateChanged(Boolean aBoolean) {
        // The notification text is updated on every emission: connected for true and standby for
        // false.
        showNotification(aBoolean);

        // Starting is refused once the app has stopped, and a stop while tracking is not running
        // does nothing.
        if (aBoolean && !AppController.getInstance().isStopped()) {
            startTrackingInternal();
        } else {
            stopTrackingInternal();
        }
    }

    private void onWifiStateChanged(Boolean aBoolean) {
        // distinctUntilChanged upstream means repeated equal values do not post or cancel
        // notification 1339 again.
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
        Timber.d("++ GO");
        // Repeated true emissions are ignored while tracking runs, and nothing starts after
        // onDestroy.
        if (!running && !destroyed) {
            activeCount++;
            running = true;

            Analytics.getInstance().trackTelematicsGoStop(true, activeCount);

            sensors.startListening();

            // Sensors run even without fine location permission; only GPS updates are skipped.
            if (PermissionUtils.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION"))
                locationTracker.start();
            else
                Timber.d("Location Permission Failed !!!");
        }
    }

    private synchronized void stopTrackingInternal() {
        Timber.d("++ Stop");
        if (running) {
            // The speed window is cleared, so the next trip's average starts from no speeds.
            SpeedAverager.getInstance().reset();

            activeCount--;
            running = false;

            sensors.stopListening();
            // Stopping location also republishes the placeholder, so a later sampling step gets no
            // stale fix.
            locationTracker.stop();
            // send the samples collected since the last report
            if (!AppController.getInstance().isStopped()) {
                Timber.d("last report");
                // Passes destroyed as the last argument to mark a submission made during teardown.
                // No report is sent once the app has stopped, but the box and list are cleared
                // either way.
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
        // Priority -1 is the low level used before Android O; tapping the notification starts
        // TurnOnWifiService.
        return new NotificationCompat.Builder(this, "comroads_channel")
                .setPriority(-1)
                .setContentTitle(getString(R.string.notification_wifi_off_title))
                .setContentText(getString(R.string.notification_wifi_off_content))
                .setContentIntent(turnOnWifiPendingIntent())
                .setSmallIcon(R.drawable.logo_statusbar_48)
                .build();
    }

    private Notification buildNotification(boolean up) {
        // The notification is ongoing, so it cannot be swiped away; a tap opens the splash screen,
        // and the shut-down action starts KillAppService.
        return new NotificationCompat.Builder(this, "comroads_channel")
                .setOngoing(true)
                .setContentText(getString(up ? R.string.notification_message_connected : R.string.notification_message_standby))
                .setContentTitle(getString(R.string.notification_title))
                .setContentIntent(splashPendingIntent())
                .setSmallIcon(R.drawable.logo_statusbar_48)
                .addAction(shutDownAction())
                .build();
    }

    private PendingIntent turnOnWifiPendingIntent() {
        return PendingIntent.getService(this, 0, TurnOnWifiService.turnOnWifiIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent splashPendingIntent() {
        return PendingIntent.getActivity(this, 0, SplashScreenActivity.createIntent(), Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private NotificationCompat.Action shutDownAction() {
        return new NotificationCompat.Action(R.drawable.ic_power_black_32dp,
                getString(R.string.nav_drawer_shut_down),
                killAppPendingIntent());
    }

    private PendingIntent killAppPendingIntent() {
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        return PendingIntent.getService(this, 0, KillAppService.killAppIntent(), PendingIntent.FLAG_ONE_SHOT);
    }

    private void showNotification(boolean up) {
        // Nothing is posted after the app has stopped, so a trip-state change at that point leaves
        // the previous text in place.
        if (!AppController.getInstance().isStopped()) {
            Notification n = buildNotification(up);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1337, n);
        }
    }

}
