/*
 * Feeds GPS fixes into a BehaviorProcessor that starts with a placeholder location from the "dummy
 * provider" and goes back to it after stop. locationStream filters out that placeholder and any
 * mock fixes, so subscribers see only real positions. Because the processor replays its latest
 * value, a new subscriber gets the current real fix right away, or waits for one if the
 * placeholder is current. start requests updates and stop removes them.
 */
package com.app.comroads.comroads.telematics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.app.comroads.comroads.AppController;

import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;
import io.reactivex.processors.BehaviorProcessor;
import timber.log.Timber;

import java.util.Date;
import java.util.concurrent.TimeUnit;

class LocationTracker implements LocationListener {

    private final Location dummyLocation = new Location("dummy provider");
    private BehaviorProcessor<Location> locationSubject = BehaviorProcessor.createDefault(dummyLocation);
    private LocationManager locationManager;

    LocationTracker() {
        locationManager = (LocationManager) AppController.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    void start() {
        // Requests every GPS update, with no minimum time or distance, delivered on the main
        // looper; callers check the fine location permission first.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
    }

    void stop() {
        locationManager.removeUpdates(this);
        // Replacing the latest value with the placeholder keeps a later subscriber from receiving
        // a fix taken before the stop.
        locationSubject.onNext(dummyLocation);
    }

    /**
     * Always returns the placeholder; Telematics uses it as its timeout fallback, and that leaves
     * the sample's position unchanged.
     */
    Location lastKnownLocation() {
        return dummyLocation;
    }

    /**
     * onBackpressureLatest keeps only the newest fix when a consumer falls behind.
     */
    Flowable<Location> locationStream() {
        return locationSubject
                .filter((Predicate<Location>) LocationTracker::isRealProvider)
                .filter((Predicate<Location>) LocationTracker::isNotMock)
                .hide().onBackpressureLatest();
    }

    private static boolean isRealProvider(Location aLocation) {
        return aLocation.getProvider() != null && !aLocation.getProvider().equals("dummy provider");
    }

    private static boolean isNotMock(Location l) {
        return !l.isFromMockProvider();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            long timeDifference = (new Date().getTime() - location.getTime());
            // Accepts a fix less than 5 minutes old, or one between 60 and 65 minutes old, and
            // drops anything else. For example, a fix 62 minutes old passes but one 30 minutes old
            // does not. A fix time ahead of the clock gives a negative difference, which passes
            // the first test.
            if(timeDifference < TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES) ||
                    (timeDifference > TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS) &&
                    timeDifference < TimeUnit.MILLISECONDS.convert(65, TimeUnit.MINUTES))) {
                Timber.d("Last location: %s", location.toString());
                Timber.d("Location %s from mock", location.isFromMockProvider() ? "is" : "is not");
                locationSubject.onNext(location);
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }
}
