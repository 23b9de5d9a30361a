package com.app.comroads.comroads.telematics;

import io.reactivex.d_2;

import java.util.LinkedList;

public class SpeedAverager {

    private LinkedList<Float> speeds = new LinkedList<>();
    private io.reactivex.h.a_2<Float> averageSubject = io.reactivex.h.a_2.d(0.0f);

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
        if (speeds.size() >= 60) {
            speeds.removeFirst();
        }

        speeds.addLast(aSpeed);
        averageSubject.e(computeAverage());
    }

    public void reset() {
        speeds.clear();
    }

    public d_2<Float> observeAverage() {
        return averageSubject.g().j().m().b((Float aFloat) -> logAverage(aFloat));
    }

    private void logAverage(Float aFloat) {
        b.a.a_2.b("Average speed %.2f out of %d ", aFloat, speeds.size());
    }

    private float computeAverage() {
        float sum = 0.0f;

        for (int i = 0; i < speeds.size(); i++) {
            sum += speeds.get(i);
        }

        return (sum / speeds.size());
    }

    public static float metersPerSecondToKmh(float v) {
        return v * 3.6f;
    }

}
