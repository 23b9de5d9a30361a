/*
 * Holds a process-wide, in-memory trip list and publishes it through a BehaviorProcessor that
 * replays the latest list to each new subscriber.
 */
package com.app.comroads.comroads.domain.trips;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

/**
 * List of trips to display on top of trips list in database.
 */
public class TripListCache {

    private static volatile TripListCache instance;

    private List<Trip> trips = new ArrayList<>();
    private io.reactivex.processors.BehaviorProcessor<List<Trip>> subject;

    private TripListCache() {
        // Pushing the initial empty list right away lets combineLatest in TripsRepo emit before
        // anything is cached.
        subject = io.reactivex.processors.BehaviorProcessor.create();
        push();
    }

    public static TripListCache getInstance() {
        if (instance == null) {
            synchronized (TripListCache.class) {
                if (instance == null) {
                    instance = new TripListCache();
                }
            }
        }

        return instance;
    }

    public Flowable<List<Trip>> observe() {
        return subject.hide();
    }


    private void push() {
        subject.onNext(trips);
    }
}
