/*
 * Holds a scan override that callers switch on and off directly, with no timer. The flag starts
 * false; enable and disable publish true or false, and observeEnabled hands out the latest value,
 * dropping older ones under backpressure. stopTimer disposes the composite, which has nothing
 * added to it here.
 */
package com.app.comroads.comroads.driving;

import io.reactivex.Flowable;

class UntimedOverride {

    private static volatile UntimedOverride instance;

    private io.reactivex.processors.BehaviorProcessor<Boolean> enabled = io.reactivex.processors.BehaviorProcessor.createDefault(false);
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();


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
        enabled.onNext(true);
    }

    void disable() {
        enabled.onNext(false);
    }

    void stopTimer() {
        disposables.dispose();
    }

    Flowable<Boolean> observeEnabled() {
        return enabled.hide().onBackpressureLatest();
    }

}
