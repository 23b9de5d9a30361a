package com.app.comroads.comroads.driving;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.utils.Analytics;
import com.google.android.gms.location.d;
import com.google.android.gms.location.e;
import com.google.android.gms.location.f;
import com.google.android.gms.location.g;

import io.reactivex.d_2;
import io.reactivex.j_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that registers for its own activity-transition broadcast and requests updates as soon
 * as it is built.
 */
public class DrivingDetector extends BroadcastReceiver {

    /**
     * Used both as the PendingIntent action and as the receiver filter, so the two must stay
     * identical.
     */
    private static final String DRIVING_MODE_FILTER = "com.app.comroads.comroads.driving_mode_update";

    /**
     * 30 minutes is 1,800,000 ms. Older transitions are still logged and tracked but do not change
     * the driving state.
     */
    private static final long timeoutMillis = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);

    private static volatile DrivingDetector instance;

    private io.reactivex.h.a_2<Boolean> detectedState = io.reactivex.h.a_2.d(false);
    private io.reactivex.b.b_2 disposables = new io.reactivex.b.b_2();

    private PendingIntent pendingIntent;

    private DrivingDetector() {
        AppController.getInstance().registerReceiver(this, createFilter());
        requestUpdates();
    }

    public static DrivingDetector getInstance() {
        if (instance ==null) {
            synchronized (DrivingDetector.class) {
                if(instance == null) {
                    instance = new DrivingDetector();
                }
            }
        }
        return instance;
    }

    /**
     * Call at most once. unregisterReceiver throws for a receiver that is no longer registered,
     * and nothing registers this instance again.
     */
    void stop() {
        disposables.l_();
        if (pendingIntent != null) {
            com.google.android.gms.location.a_2.a(AppController
                    .getInstance())
                    .a(pendingIntent);
        }
        AppController.getInstance().unregisterReceiver(this);
    }

    public d_2<Boolean> observeDriving() {
        return detectedState.m().g();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null &&
                intent.getAction() != null &&
                intent.getAction().equals(DRIVING_MODE_FILTER)
                ) {
            g result = g.b(intent);
            if (result != null) {
                List<e> list = result.a();
                // Only the last event of a batch is acted on. Earlier events in the same broadcast
                // are ignored.
                handleActivity(list.get(list.size() - 1));
            }
        }
    }

    private void handleActivity(e lastActivity) {
        Date timeStamp = toWallClock(lastActivity);
        recordActivity(lastActivity, timeStamp);
        // c() is subtracted from SystemClock.elapsedRealtimeNanos, so both must be on that clock.
        // For example, an event 90 s old gives diff = 90,000 ms, well under the limit.
        long diff = TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - lastActivity.c(), TimeUnit.NANOSECONDS);
        if (diff <= timeoutMillis) {
            // Transition 0 is the enter transition
            boolean driving = lastActivity.b() == 0;
            Analytics.getInstance().trackDrivingStartStop(driving, timeStamp);
            b.a.a_2.b("Detected that user is %s driving at %td-%tm-%tY %tT", driving ? "" : "not ", timeStamp, timeStamp, timeStamp, timeStamp);
            if (driving) {
                startDrivingMode();
            } else {
                stopDrivingMode();
            }
        }
    }

    private void recordActivity(e lastActivity, Date timeStamp) {
        b.a.a_2.b(lastActivity.toString());
        Analytics.getInstance().trackAllDrivingChange(timeStamp);
    }

    private void startDrivingMode() {
        detectedState.b_(true);
        // A new container replaces one for which b() is true, so subscriptions added after
        // stopDrivingMode or onTimeout go into a fresh container.
        if (disposables.b()) {
            disposables = new io.reactivex.b.b_2();
        }
        // Both subscriptions share one container. onTimeout clears the detected state after 3
        // minutes, and onCameraReady with true calls l_() on that same container.
        disposables.a(
                j_2.a(3, TimeUnit.MINUTES, io.reactivex.i.a_2.d())
                        .a(io.reactivex.i.a_2.b())
                        .a((io.reactivex.d.d<Long>) this::onTimeout),
                CameraServiceConnection.getInstance().isConnected()
                        .a(io.reactivex.i.a_2.b())
                        .c((io.reactivex.d.d<Boolean>) this::onCameraReady));
    }

    private void onTimeout(Long tick) {
        detectedState.b_(false);
        disposables.l_();
    }

    private void onCameraReady(Boolean isReady) {
        if (isReady) {
            disposables.l_();
        }
    }

    private void stopDrivingMode() {
        // Subscriptions are cleared before the state is set to false.
        disposables.l_();
        detectedState.b_(false);
    }

    private Date toWallClock(e lastActivity) {
        long elapsedActivityTime = lastActivity.c();
        long current = SystemClock.elapsedRealtimeNanos();
        long diff = TimeUnit.MILLISECONDS.convert(elapsedActivityTime - current, TimeUnit.NANOSECONDS);
        return new Date(new Date().getTime() - diff);
    }

    private IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DRIVING_MODE_FILTER);
        return filter;
    }

    private void requestUpdates() {
        f client = buildClient(createActivityRequests());
        com.google.android.gms.location.a_2.a(AppController.getInstance())
                .a(client, createPendingIntent())
                .a((com.google.android.gms.tasks.e<Void>) DrivingDetector::onUpdatesRequested)
                .a((com.google.android.gms.tasks.d) DrivingDetector::onUpdatesFailed);
    }

    private static void onUpdatesRequested(Void aVoid) {
        b.a.a_2.b("Driving detection enabled");
    }

    private static void onUpdatesFailed(Exception e) {
        b.a.a_2.b(e, "Driving detection not successful");
    }

    // Enter (0) and exit (1) transitions of the in-vehicle activity (0)
    private List<d> createActivityRequests() {
        return new ArrayList<>(
                Arrays.asList(
                        new d.a_2()
                                .a(0)
                                .b(0)
                                .a(),
                        new d.a_2()
                                .a(0)
                                .b(1)
                                .a()
                ));
    }

    private f buildClient(List<d> requests){
        return new f(requests);
    }

    private PendingIntent createPendingIntent() {
        // stop() removes updates with this same PendingIntent, so it is kept in a field. Request
        // code 0 with FLAG_UPDATE_CURRENT reuses any existing broadcast PendingIntent for this
        // action and replaces its extras.
        pendingIntent = PendingIntent.getBroadcast(AppController.getInstance(), 0, createIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private Intent createIntent() {
        return new Intent(DRIVING_MODE_FILTER);
    }
}
