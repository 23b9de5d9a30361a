/*
 * Builds a Boolean stream that decides whether a trip may start. Three device conditions must all
 * be true. Then a non-dummy best camera yields true, while a dummy one yields false only if no
 * camera was detected recently. A false result passes on only when average speed is below 15.0;
 * otherwise the stream stays silent and subscribers keep their last value. Every stage uses
 * switchMap, so a new upstream value cancels the previous inner subscription.
 */
package com.app.comroads.comroads.domain.trips;

import com.app.comroads.comroads.domain.CameraDetector;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.driving.DrivingOverrides;
import com.app.comroads.comroads.location.LocationMonitor;
import com.app.comroads.comroads.wifi.WifiMonitor;
import com.app.comroads.comroads.telematics.SpeedAverager;

import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;

/**
 * Delegates trip start.
 * Trip should start when all intents are ready and best camera is not a dummy.
 */
public class TripStartGate {

    public static Flowable<Boolean> canStartTrip(Flowable<CameraConfig> camerasObservable,
                                            Flowable<Boolean> cameraDetectedRecently) {
        // distinctUntilChanged drops repeats, so the camera streams are resubscribed only when the
        // combined condition actually flips.
        return combinedConditions()
                .distinctUntilChanged()

                // check if best camera is dummy
                .switchMap(allowed -> {
                    // When conditions fail, the camera streams are not subscribed and any earlier
                    // camera subscription is disposed.
                    if(!allowed) return Flowable.just(false);
                    return camerasObservable.switchMap(c -> {
                        if (c.isDummy()) {
                            return cameraDetectedRecently.distinctUntilChanged().switchMap(cameraDetected -> {
                                if (cameraDetected) {
                                    timber.log.Timber.d("++ Best camera IS dummy BUT we had detected one in past ninety seconds");
                                    // Emitting nothing here keeps the last decision in place
                                    // instead of forcing false.
                                    return neverStart();
                                } else {
                                    timber.log.Timber.d("++ Best camera IS dummy AND we have NOT detected one in past ninety seconds");
                                    CameraDetector.resetLastDetection();
                                    return Flowable.just(false);
                                }
                            });
                        } else {
                            timber.log.Timber.d("++ best camera is %s", c.getSsid());
                            return Flowable.just(true);
                        }
                    });
                })

                // check if dummy and driving too slow
                .switchMap(allowed -> {
                    // A true decision skips the speed check.
                    if(allowed) return Flowable.just(true);
                    return SpeedAverager.getInstance().observeAverage()
                            .switchMap(avgSpeed -> {
                                // With an average of 20.0 nothing is emitted and the earlier value
                                // stands; with 10.0 false is emitted.
                                if (avgSpeed >= 15.0F) {
                                    return neverStart();
                                } else {
                                    return Flowable.just(false);
                                }
                            });
                });
    }

    // all intents active
    private static Flowable<Boolean> combinedConditions() {
        // combineLatest emits only after all three sources have emitted at least once.
        return Flowable.combineLatest(DrivingOverrides.getInstance().observeEnabled(),
                WifiMonitor.getInstance().observeWifiEnabled(),
                LocationMonitor.getInstance().observeEnabled(),
                TripStartGate::allTrue);
    }

    private static Boolean allTrue(Boolean allowed1,
                                   Boolean allowed2,
                                   Boolean allowed3) {
        return allowed1 && allowed2 && allowed3;
    }

    private static Boolean andNot(Boolean first, Boolean second) {
        return first && !second;
    }

    /**
     * Emits first AND NOT second on each change of either input, e.g. true and false give true,
     * and true and true give false.
     */
    public static Flowable<Boolean> zipAnd(Flowable<Boolean> first,
                                      Flowable<Boolean> second) {
        return Flowable.combineLatest(first, second, TripStartGate::andNot);
    }

    // emits nothing: the only value is filtered out
    private static Flowable<Boolean> neverStart() {
        // The filtered stream completes at once, and inside switchMap that completion does not end
        // the outer stream.
        return Flowable.just(false).filter((Predicate<Boolean>) bool -> false);
    }
}
