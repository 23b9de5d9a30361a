/*
 * Turns activity-recognition transitions for the in-vehicle activity into a boolean driving
 * stream. Building the singleton registers it as a receiver on the application context and asks
 * the activity-recognition client to broadcast results to a PendingIntent carrying that same
 * action, so results come back through onReceive. Only the newest event of each batch is handled:
 * a recent enter event publishes true and starts a 3-minute timeout raced against camera
 * readiness, while any other recent event cancels both and publishes false. stop tears this down
 * and clears the singleton so the next getInstance starts afresh.
 */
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
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DrivingDetector extends BroadcastReceiver {

    /**
     * Shared by the receiver filter and the broadcast PendingIntent; both must match, or
     * transition results would never reach onReceive.
     */
    private static final String DRIVING_MODE_FILTER = "com.app.comroads.comroads.driving_mode_update";

    /**
     * 30 minutes expressed as 1 800 000 ms; events older than this are logged but do not change
     * the driving state.
     */
    private static final long timeoutMillis = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);

    private static volatile DrivingDetector instance;

    /**
     * Starts at false and holds the latest driving value for observeDriving.
     */
    private io.reactivex.processors.BehaviorProcessor<Boolean> detectedState = io.reactivex.processors.BehaviorProcessor.createDefault(false);
    /**
     * Holds the timeout and camera-readiness subscriptions of one driving session; replaced by
     * startDrivingMode once disposed, since a disposed composite would dispose anything added to
     * it at once.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Kept so stop can hand the same PendingIntent back to removeActivityTransitionUpdates.
     */
    private PendingIntent pendingIntent;

    /**
     * The receiver is registered before updates are requested, so a result broadcast right after
     * the request still finds it.
     */
    private DrivingDetector() {
        AppController.getInstance().registerReceiver(this, createFilter());
        requestUpdates();
    }

    /**
     * Double-checked locking on the volatile field builds at most one detector while it stays set;
     * stop clears it again.
     */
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
     * The next getInstance() builds and registers a new detector.
     */
    void stop() {
        // Cancels any running timeout or camera wait before unsubscribing from transitions and
        // unregistering the receiver.
        disposables.dispose();
        if (pendingIntent != null) {
            com.google.android.gms.location.ActivityRecognition.getClient(AppController
                    .getInstance())
                    .removeActivityTransitionUpdates(pendingIntent);
        }
        AppController.getInstance().unregisterReceiver(this);
        // Clearing the field makes the next getInstance build a new detector, which re-registers
        // and re-requests updates.
        instance = null;
    }

    public Flowable<Boolean> observeDriving() {
        // share means a subscriber joining while another is already connected sees only later
        // values, because the processor replays its current value once per upstream connection.
        return detectedState.share().hide();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Filters out broadcasts whose action is missing or different before extracting a
        // transition result.
        if(intent != null &&
                intent.getAction() != null &&
                intent.getAction().equals(DRIVING_MODE_FILTER)
                ) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            if (result != null) {
                List<ActivityTransitionEvent> list = result.getTransitionEvents();
                // Takes only the last event of the batch; earlier events in the same delivery are
                // ignored.
                handleActivity(list.get(list.size() - 1));
            }
        }
    }

    private void handleActivity(ActivityTransitionEvent lastActivity) {
        Date timeStamp = toWallClock(lastActivity);
        recordActivity(lastActivity, timeStamp);
        // Age of the event in milliseconds, measured on the elapsed-realtime clock that also
        // stamps the event.
        long diff = TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - lastActivity.getElapsedRealTimeNanos(), TimeUnit.NANOSECONDS);
        // For example, an event 45 minutes old gives diff 2 700 000, above the 1 800 000 limit, so
        // it is only recorded and the state is unchanged.
        if (diff <= timeoutMillis) {
            // Transition 0 is the enter transition
            boolean driving = lastActivity.getTransitionType() == 0;
            Analytics.getInstance().trackDrivingStartStop(driving, timeStamp);
            timber.log.Timber.d("Detected that user is %s driving at %td-%tm-%tY %tT", driving ? "" : "not ", timeStamp, timeStamp, timeStamp, timeStamp);
            if (driving) {
                startDrivingMode();
            } else {
                stopDrivingMode();
            }
        }
    }

    private void recordActivity(ActivityTransitionEvent lastActivity, Date timeStamp) {
        timber.log.Timber.d(lastActivity.toString());
        Analytics.getInstance().trackAllDrivingChange(timeStamp);
    }

    private void startDrivingMode() {
        // Publishes true before the timers start, so observers see driving at once.
        detectedState.onNext(true);
        if (disposables.isDisposed()) {
            disposables = new io.reactivex.disposables.CompositeDisposable();
        }
        // The 3-minute timer ends the session through onTimeout unless the camera readiness
        // subscription first sees true and disposes both through onCameraReady.
        disposables.addAll(
                Single.timer(3, TimeUnit.MINUTES, io.reactivex.schedulers.Schedulers.newThread())
                        .observeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe((io.reactivex.functions.Consumer<Long>) this::onTimeout),
                CameraServiceConnection.getInstance().isConnected()
                        .observeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe((io.reactivex.functions.Consumer<Boolean>) this::onCameraReady));
    }

    /**
     * Reached only if the camera did not report ready within 3 minutes; publishes false and drops
     * the camera subscription too.
     */
    private void onTimeout(Long tick) {
        detectedState.onNext(false);
        disposables.dispose();
    }

    private void onCameraReady(Boolean isReady) {
        // A ready camera cancels the pending timeout, so the driving state stays true until an
        // exit event arrives; a false value leaves the timer running.
        if (isReady) {
            disposables.dispose();
        }
    }

    private void stopDrivingMode() {
        // Disposing first stops a pending timeout from emitting after the false published here.
        disposables.dispose();
        detectedState.onNext(false);
    }

    /**
     * Maps the event's elapsed-realtime stamp to wall-clock time by subtracting its age from now;
     * an event 10 s old gives a Date 10 000 ms before the current time.
     */
    private Date toWallClock(ActivityTransitionEvent lastActivity) {
        long elapsedActivityTime = lastActivity.getElapsedRealTimeNanos();
        long current = SystemClock.elapsedRealtimeNanos();
        long diff = TimeUnit.MILLISECONDS.convert(current - elapsedActivityTime, TimeUnit.NANOSECONDS);
        return new Date(new Date().getTime() - diff);
    }

    private IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DRIVING_MODE_FILTER);
        return filter;
    }

    private void requestUpdates() {
        ActivityTransitionRequest client = buildClient(createActivityRequests());
        // The task result is only logged; failure leaves the detector registered but receiving no
        // transitions.
        com.google.android.gms.location.ActivityRecognition.getClient(AppController.getInstance())
                .requestActivityTransitionUpdates(client, createPendingIntent())
                .addOnSuccessListener((com.google.android.gms.tasks.OnSuccessListener<Void>) DrivingDetector::onUpdatesRequested)
                .addOnFailureListener((com.google.android.gms.tasks.OnFailureListener) DrivingDetector::onUpdatesFailed);
    }

    private static void onUpdatesRequested(Void aVoid) {
        timber.log.Timber.d("Driving detection enabled");
    }

    private static void onUpdatesFailed(Exception e) {
        timber.log.Timber.d(e, "Driving detection not successful");
    }

    // Enter (0) and exit (1) transitions of the in-vehicle activity (0)
    private List<ActivityTransition> createActivityRequests() {
        return new ArrayList<>(
                Arrays.asList(
                        new ActivityTransition.Builder()
                                .setActivityType(0)
                                .setActivityTransition(0)
                                .build(),
                        new ActivityTransition.Builder()
                                .setActivityType(0)
                                .setActivityTransition(1)
                                .build()
                ));
    }

    private ActivityTransitionRequest buildClient(List<ActivityTransition> requests){
        return new ActivityTransitionRequest(requests);
    }

    private PendingIntent createPendingIntent() {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent for this
        // action and updates its extras, and the field keeps it for stop.
        pendingIntent = PendingIntent.getBroadcast(AppController.getInstance(), 0, createIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private Intent createIntent() {
        return new Intent(DRIVING_MODE_FILTER);
    }
}
