package com.app.comroads.comroads.driving;

import io.reactivex.d_2;

/**
 * Stays on from enable() until disable(). No timer is ever added to its container, so stopTimer
 * does not turn it off.
 */
class UntimedOverride {

    private static volatile UntimedOverride instance;

    private io.reactivex.h.a_2<Boolean> enabled = io.reactivex.h.a_2.d(false);
    private io.reactivex.b.b_2 disposables = new io.reactivex.b.b_2();


    private UntimedOverride() { }

    static UntimedOverride getInstance() {
        if (instance == null) {
            synchronized (UntimedOverride.class) {
                if (instance == null) {
                    instance = new UntimedOverride();
                }
            }
        }
        return instance;
    }

    void enable() {
        enabled.b_(true);
    }

    void disable() {
        enabled.b_(false);
    }

    void stopTimer() {
        disposables.l_();
    }

    d_2<Boolean> observeEnabled() {
        return enabled.g().j();
    }

}
