package com.app.comroads.comroads.driving;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.location.LocationMonitor;
import com.app.comroads.comroads.utils.Analytics;

import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;

public class DrivingOverrides {

    private static volatile DrivingOverrides instance;

    private io.reactivex.processors.BehaviorProcessor<Boolean> enabled = io.reactivex.processors.BehaviorProcessor.createDefault(false);

    private io.reactivex.disposables.Disposable subscription;

    /**
     * Building this also builds DrivingDetector and LocationMonitor, so their receivers and
     * activity updates start here. The four flags are joined by anyOverride. sendScanEvent sits
     * before the isNotRestricted filter, so values that are dropped while the app is stopped are
     * still tracked.
     */
    private DrivingOverrides() {
        subscribe();
    }

    private void subscribe() {
        subscription = Flowable.combineLatest(
                DrivingDetector.getInstance().observeDriving().distinctUntilChanged(),
                LocationMonitor.getInstance().observeEnabled().distinctUntilChanged(),
                TimedOverride
                        .getInstance()
                        .observeEnabled()
                        .distinctUntilChanged()
                        .doOnNext((io.reactivex.functions.Consumer<Boolean>) DrivingOverrides::logTimedOverride),
                UntimedOverride
                        .getInstance()
                        .observeEnabled()
                        .distinctUntilChanged()
                        .doOnNext((io.reactivex.functions.Consumer<Boolean>) DrivingOverrides::logUntimedOverride),
                DrivingOverrides::anyOverride
        )
        .doOnNext((io.reactivex.functions.Consumer<Boolean>) DrivingOverrides::sendScanEvent)
        .filter((Predicate<Boolean>) DrivingOverrides::isNotRestricted)
        .subscribe(enabled::onNext, enabled::onError, enabled::onComplete);
    }

    public static DrivingOverrides getInstance() {
        if (instance ==null) {
            synchronized (DrivingOverrides.class) {
                if(instance == null) {
                    instance = new DrivingOverrides();
                }
            }
        }
        return instance;
    }

    /**
     * Any single flag keeps scanning on. High-accuracy location mode alone is enough.
     */
    private static Boolean anyOverride(Boolean drivingState, Boolean locationEnabled, Boolean timedOverride, Boolean untimedOverride) {
        return drivingState || locationEnabled || timedOverride || untimedOverride;
    }

    private static void logTimedOverride(Boolean timedOverride) {
        timber.log.Timber.d("Timed Override %s enabled",timedOverride? "is": "is not");
    }

    private static void logUntimedOverride(Boolean untimedOverride) {
        timber.log.Timber.d("Untimed Override %s enabled",untimedOverride? "is": "is not");
    }

    private static void sendScanEvent(Boolean scanEnabled) {
        timber.log.Timber.d("Sending scan %s event", scanEnabled ? "enabled" : "disabled");
        Analytics.getInstance().trackScanning(scanEnabled);
    }

    private static boolean isNotRestricted(Boolean value) {
        return !AppController.getInstance().isStopped();
    }

    /**
     * Joins the flags again after stop, with a new detector and location monitor.
     */
    public void start() {
        if (subscription.isDisposed()) {
            subscribe();
        }
    }

    /**
     * The overrides stay in place after this; the detector and the location monitor are built
     * anew by their next getInstance calls, which start makes.
     */
    public void stop() {
        subscription.dispose();
        DrivingDetector.getInstance().stop();
        LocationMonitor.getInstance().unregister();
        TimedOverride.getInstance().stopTimer();
        UntimedOverride.getInstance().stopTimer();
    }

    /**
     * Used to determine if the scanner should be active or inactive.
     *
     * Scanning is activated in the following four cases:
     *
     * 1. User started driving. The scan stops after 3 minutes unless a camera becomes ready.
     * 2. Manual override. If user manually starts the scan it will run for 3 minutes and then check
     *    whether a camera was ready. If not, the scan will be deactivated, otherwise the timer
     *    starts again.
     * 3. Untimed override. In this case the scan is manuall started and user will have to manually
     *    stop it.
     * 4. Location services are in high accuracy mode.
     *
     * @return a stream of the enabled state
     */
    public Flowable<Boolean> observeEnabled() {
        return enabled.hide().share();
    }

    public Flowable<Boolean> observeDriving() {
        return DrivingDetector.getInstance().observeDriving();
    }

    public void enableTimedOverride() {
        TimedOverride.getInstance().startOverride();
    }

    public void enableUntimedOverride() {
        UntimedOverride.getInstance().enable();
    }

    public void disableUntimedOverride() {
        UntimedOverride.getInstance().disable();
    }
}
