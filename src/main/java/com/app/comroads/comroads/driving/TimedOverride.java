package com.app.comroads.comroads.driving;

import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.utils.Analytics;

import io.reactivex.d_2;

import java.util.concurrent.TimeUnit;

public class TimedOverride {

    private static volatile TimedOverride instance;

    private io.reactivex.h.a_2<Boolean> enabled = io.reactivex.h.a_2.d(false);
    private io.reactivex.b.b_2 disposables = new io.reactivex.b.b_2();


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
     * Each call sets the override on and adds a new 3-minute timer to the container.
     */
    void startOverride() {
        Analytics.getInstance().trackManualActivation(true);
        b.a.a_2.b("Manual override on");
        enabled.b_(true);
        scheduleScanTimer();
    }

    private void scheduleScanTimer() {
        b.a.a_2.b("Should be scanning. Starting timer");
        if (disposables.b()) {
            disposables = new io.reactivex.b.b_2();
        }
        disposables.a(
                d_2
                        .a(
                                d_2.a(
                                        3,
                                        TimeUnit.MINUTES,
                                        io.reactivex.i.a_2.d()
                                ),
                                CameraServiceConnection
                                        .getInstance()
                                        .isConnected()
                                        .a(false, TimedOverride::either),
                                TimedOverride::passThrough
                        )
                        .a(io.reactivex.i.a_2.b())
                        .c((io.reactivex.d.d<Boolean>) this::onTimerTick)
        );
    }

    /**
     * The tick value is ignored. Only the camera state reaches onTimerTick.
     */
    private static Boolean passThrough(Long tick, Boolean connectionState) {
        return connectionState;
    }

    /**
     * False only when both arguments are false.
     */
    private static Boolean either(Boolean hasCameraFound, Boolean defaultValue) {
        return hasCameraFound || defaultValue;
    }

    /**
     * A ready camera starts another 3-minute period. Otherwise the override turns off and the
     * deactivation is tracked.
     */
    private void onTimerTick(Boolean cameraReady) {
        b.a.a_2.b("Should be scanning. Timer is up. Camera is%s ready", cameraReady ? "" : " not");
        disposables.l_();
        if (cameraReady) {
            scheduleScanTimer();
        } else {
            b.a.a_2.b("Manual override off");
            Analytics.getInstance().trackManualActivation(false);
            enabled.b_(false);
        }
    }

    /**
     * Leaves the enabled state as it is. Only the timer subscription is cleared.
     */
    void stopTimer() {
        disposables.l_();
    }

    public d_2<Boolean> observeEnabled() {
        return enabled.g().j();
    }

}
