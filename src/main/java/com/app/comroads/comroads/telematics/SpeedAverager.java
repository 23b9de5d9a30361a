/*
 * Keeps a moving average of the last 60 speeds and publishes each new average through a
 * BehaviorProcessor that starts at 0. One shared instance is created lazily, using double-checked
 * locking on a volatile field.
 */
package com.app.comroads.comroads.telematics;

import io.reactivex.Flowable;
import io.reactivex.processors.BehaviorProcessor;
import timber.log.Timber;

import java.util.LinkedList;

public class SpeedAverager {

    private LinkedList<Float> speeds = new LinkedList<>();
    private BehaviorProcessor<Float> averageSubject = BehaviorProcessor.createDefault(0.0f);

    private static volatile SpeedAverager instance;

    public static SpeedAverager getInstance() {
        if (instance == null) {
            synchronized (SpeedAverager.class) {
                if (instance == null) {
                    instance = new SpeedAverager();
                }
            }
        }
        return instance;
    }

    public void addSpeed(float aSpeed) {
        // Drops the oldest value once 60 are held, so the average always covers at most the 60
        // newest speeds. For example, with 10, 20 and 30 held, the average is 20.
        if (speeds.size() >= 60) {
            speeds.removeFirst();
        }

        speeds.addLast(aSpeed);
        averageSubject.offer(computeAverage());
    }

    public void reset() {
        // Clears the window but leaves the last published average in the processor, so new
        // subscribers still receive it.
        speeds.clear();
    }

    public Flowable<Float> observeAverage() {
        return averageSubject.hide().onBackpressureLatest().share().doOnNext((Float aFloat) -> logAverage(aFloat));
    }

    private void logAverage(Float aFloat) {
        Timber.d("Average speed %.2f out of %d ", aFloat, speeds.size());
    }

    private float computeAverage() {
        float sum = 0.0f;

        for (int i = 0; i < speeds.size(); i++) {
            sum += speeds.get(i);
        }

        return (sum / speeds.size());
    }

    /**
     * Multiplies by 3.6, so 10 m/s gives 36 km/h.
     */
    public static float metersPerSecondToKmh(float v) {
        return v * 3.6f;
    }

}
