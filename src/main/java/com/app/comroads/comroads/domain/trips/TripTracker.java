/*
 * Tracks the active trip's start time and accumulated distance from location fixes. The values
 * live in AppPreferences so they survive restarts, and two BehaviorProcessors seeded from them
 * publish changes. onLocation starts a new trip after a gap of more than five minutes. Otherwise
 * it adds the straight-line distance from the last stored location.
 */
package com.app.comroads.comroads.domain.trips;

import android.location.Location;

import com.app.comroads.comroads.domain.AppPreferences;

import io.reactivex.Flowable;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Trip tracker. Receives location updates and saves trip distance and time.
 */
public class TripTracker {

    private static volatile TripTracker instance;

    static TripTracker getInstance() {
        if (instance == null) {
            synchronized (TripTracker.class) {
                if (instance == null) {
                    instance = new TripTracker();
                }
            }
        }
        return instance;
    }

    private io.reactivex.processors.BehaviorProcessor<Float> distanceSubject;

    Flowable<Float> getDistance() {
        // onBackpressureLatest keeps only the newest value for a slow subscriber.
        return distanceSubject.hide().onBackpressureLatest();
    }

    private io.reactivex.processors.BehaviorProcessor<Date> timeSubject;

    Flowable<Date> getTime () {
        return timeSubject.hide().onBackpressureLatest();
    }

    private TripTracker() {
        AppPreferences preferences = AppPreferences.getInstance();
        distanceSubject = io.reactivex.processors.BehaviorProcessor.createDefault(preferences.getActiveTripDistance());
        timeSubject = io.reactivex.processors.BehaviorProcessor.createDefault(preferences.getActiveTripStart());
    }

    void onLocation(Location location) {
        AppPreferences preferences = AppPreferences.getInstance();

        // Read before it is overwritten two lines below, because the gap test needs the previous
        // fix time.
        Date prevEnd = preferences.getActiveTripEnd();
        Date now = new Date();
        AppPreferences.getInstance().setActiveTripEnd(now);

        // if trip suspended more than 5 min - start new
        boolean suspended = now.getTime() - prevEnd.getTime() >
                TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);

        // Example: previous end 10:00:00 and now 10:06:00 give 360000 ms, over the 300000 ms
        // limit; 10:04:00 gives 240000 ms and continues the trip.
        if (suspended) {
            // The new start is backdated 5 s. Distance resets to 0, and the method returns before
            // measuring; this fix becomes the last location.
            AppPreferences.getInstance().setActiveTripLastLocation((float) location.getLatitude(), (float) location.getLongitude());
            Date newStartTime = new Date(now.getTime() -
                    TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS));
            AppPreferences.getInstance().setActiveTripStart(newStartTime);
            AppPreferences.getInstance().setActiveTripDistance(0);
            distanceSubject.onNext(0.0f);
            timeSubject.onNext(newStartTime);
            return;
        }

        // Re-emits the unchanged start so time subscribers get a value on every fix.
        timeSubject.onNext(timeSubject.getValue());

        float prevDistance = preferences.getActiveTripDistance();
        Location prevLocation = preferences.getActiveTripLastLocation();

        timber.log.Timber.d("Location (lat/lon)  %f - %f", location.getLatitude(),location.getLongitude());

        // A coordinate of exactly 0 counts as no fix. It is dropped without updating the last
        // location, though the end time has already moved.
        if (location.getLatitude() == 0 || location.getLongitude() == 0) {
            return;
        }

        // Cast to float, so stored coordinates keep only about seven significant digits.
        AppPreferences.getInstance().setActiveTripLastLocation(
                ( float ) location.getLatitude(),
                ( float ) location.getLongitude());

        // There is nothing to measure from yet, e.g. when the stored location is zero, so this fix
        // only becomes the starting point.
        if (prevLocation.getLatitude() == 0 || prevLocation.getLongitude() == 0) {
            return;
        }

        // distanceTo returns meters, e.g. 1200 stored plus a 35 m step gives 1235.
        float range = prevDistance + prevLocation.distanceTo(location);
        timber.log.Timber.d("Range = %f %f", range, prevLocation.distanceTo(location));
        AppPreferences.getInstance().setActiveTripDistance(range);
        distanceSubject.onNext(range);
    }
}
