package com.app.comroads.comroads.domain.trips;

import com.app.comroads.comroads.domain.CameraDetector;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.driving.DrivingOverrides;
import com.app.comroads.comroads.location.LocationMonitor;
import com.app.comroads.comroads.wifi.WifiMonitor;
import com.app.comroads.comroads.telematics.SpeedAverager;

import io.reactivex.d.j;
import io.reactivex.d_2;

/**
 * Delegates trip start.
 * Trip should start when all intents are ready and best camera is not a dummy.
 */
public class TripStartGate {

    /**
     * Emits true when all three conditions hold and the best camera is not a dummy. The two cases
     * marked by neverStart emit nothing, so a false is held back rather than sent.
     */
    public static d_2<Boolean> canStartTrip(d_2<CameraConfig> camerasObservable,
                                            d_2<Boolean> cameraDetectedRecently) {
        return combinedConditions()
                .f()

                // check if best camera is dummy
                .i(allowed -> {
                    // If any condition is off, false goes on directly and cameras are not checked.
                    if(!allowed) return d_2.a(false);
                    return camerasObservable.i(c -> {
                        if (c.isDummy()) {
                            // A recent detection means a real camera may reappear, so this config
                            // yields nothing. Without one, the last detection is cleared and false
                            // is sent.
                            return cameraDetectedRecently.f().i(cameraDetected -> {
                                if (cameraDetected) {
                                    b.a.a_2.b("++ Best camera IS dummy BUT we had detected one in past ninety seconds");
                                    return neverStart();
                                } else {
                                    b.a.a_2.b("++ Best camera IS dummy AND we have NOT detected one in past ninety seconds");
                                    CameraDetector.resetLastDetection();
                                    return d_2.a(false);
                                }
                            });
                        } else {
                            b.a.a_2.b("++ best camera is %s", c.getSsid());
                            return d_2.a(true);
                        }
                    });
                })

                // check if dummy and driving too slow
                .i(allowed -> {
                    // True passes through. False reaches the caller only while the average speed
                    // is below 15.0; at 15.0 or more nothing is emitted.
                    if(allowed) return d_2.a(true);
                    return SpeedAverager.getInstance().observeAverage()
                            .i(avgSpeed -> {
                                if (avgSpeed >= 15.0F) {
                                    return neverStart();
                                } else {
                                    return d_2.a(false);
                                }
                            });
                });
    }

    // all intents active
    private static d_2<Boolean> combinedConditions() {
        return d_2.a(DrivingOverrides.getInstance().observeEnabled(),
                WifiMonitor.getInstance().observeWifiEnabled(),
                LocationMonitor.getInstance().observeEnabled(),
                TripStartGate::allTrue);
    }

    /**
     * Unboxing a null Boolean here throws NullPointerException.
     */
    private static Boolean allTrue(Boolean allowed1,
                                   Boolean allowed2,
                                   Boolean allowed3) {
        return allowed1 && allowed2 && allowed3;
    }

    private static Boolean andNot(Boolean first, Boolean second) {
        return first && !second;
    }

    /**
     * Each pair yields true only when first is true and second is false.
     */
    public static d_2<Boolean> zipAnd(d_2<Boolean> first,
                                      d_2<Boolean> second) {
        return d_2.a(first, second, TripStartGate::andNot);
    }

    // emits nothing: the only value is filtered out
    private static d_2<Boolean> neverStart() {
        return d_2.a(false).a((j<Boolean>) bool -> false);
    }
}
