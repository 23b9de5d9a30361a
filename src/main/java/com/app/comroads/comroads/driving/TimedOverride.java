/*
 * Manual scan override that stays on in 3-minute rounds. startOverride publishes true and starts a
 * round; each round waits for a 3-minute timer alongside a latched record of whether the camera
 * connection ever reported true. At the end of a round the subscriptions are disposed, and then
 * either a new round starts (camera was seen) or false is published. stopTimer cancels the current
 * round without changing the published flag.
 */
package com.app.comroads.comroads.driving;

import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.utils.Analytics;

import io.reactivex.Flowable;

import java.util.concurrent.TimeUnit;

public class TimedOverride {

    private static volatile TimedOverride instance;

    /**
     * Starts false and holds the latest override state for observeEnabled.
     */
    private io.reactivex.processors.BehaviorProcessor<Boolean> enabled = io.reactivex.processors.BehaviorProcessor.createDefault(false);
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();


    private TimedOverride() { }

    public static TimedOverride getInstance() {
        if (instance ==null) {
            synchronized (TimedOverride.class) {
                if(instance == null) {
                    instance = new TimedOverride();
                }
            }
        }
        return instance;
    }

    /**
     * synchronized with onTimerTick and stopTimer, so starting a round cannot interleave with a
     * round ending on the io thread.
     */
    synchronized void startOverride() {
        Analytics.getInstance().trackManualActivation(true);
        timber.log.Timber.d("Manual override on");
        enabled.onNext(true);
        scheduleScanTimer();
    }

    private void scheduleScanTimer() {
        timber.log.Timber.d("Should be scanning. Starting timer");
        // A composite disposed by the previous round would reject new subscriptions, so a fresh
        // one is built.
        if (disposables.isDisposed()) {
            disposables = new io.reactivex.disposables.CompositeDisposable();
        }
        // combineLatest emits once both sources have emitted; the scan emits its false seed at
        // once, so the first value arrives when the timer fires at 3 minutes, carrying whether the
        // camera was ever connected.
        disposables.add(
                Flowable
                        .combineLatest(
                                Flowable.timer(
                                        3,
                                        TimeUnit.MINUTES,
                                        io.reactivex.schedulers.Schedulers.newThread()
                                ),
                                CameraServiceConnection
                                        .getInstance()
                                        .isConnected()
                                        .scan(false, TimedOverride::either),
                                TimedOverride::passThrough
                        )
                        .observeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe((io.reactivex.functions.Consumer<Boolean>) this::onTimerTick)
        );
    }

    private static Boolean passThrough(Long tick, Boolean connectionState) {
        return connectionState;
    }

    /**
     * Used as the scan accumulator: once any connection value is true the result stays true; for
     * example false, true, false gives false, true, true.
     */
    private static Boolean either(Boolean hasCameraFound, Boolean defaultValue) {
        return hasCameraFound || defaultValue;
    }

    private synchronized void onTimerTick(Boolean cameraReady) {
        timber.log.Timber.d("Should be scanning. Timer is up. Camera is%s ready", cameraReady ? "" : " not");
        // Ends this round's subscriptions before deciding, so later camera values cannot trigger a
        // second tick.
        disposables.dispose();
        if (cameraReady) {
            scheduleScanTimer();
        } else {
            timber.log.Timber.d("Manual override off");
            Analytics.getInstance().trackManualActivation(false);
            enabled.onNext(false);
        }
    }

    synchronized void stopTimer() {
        disposables.dispose();
    }

    public Flowable<Boolean> observeEnabled() {
        // Only the latest value is kept when a subscriber falls behind.
        return enabled.hide().onBackpressureLatest();
    }

}
