/*
 * Serves trip data to the UI. observeTrips starts a network refresh, then combines the Room stream
 * of the user's stored trips with the in-memory cache. Each cached trip's selection flag is copied
 * onto its stored row. A successful fetch is written on the disk executor through replaceTrips,
 * and the Room stream re-emits by itself, so fresh data arrives without a second call. Trip
 * progress calls go straight to TripTracker. observeTrips and refreshTrips both treat user id 0 as
 * logged out and force a re-login.
 */
package com.app.comroads.comroads.domain.trips;

import android.location.Location;

import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.network.ServiceLocator;
import com.app.comroads.comroads.utils.AppExecutors;
import com.app.comroads.comroads.utils.AppShutdown;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Response;

/**
 * Combines data from local {@link AppDatabase} and {@link TripsApi} and provides unified API to ui.
 */
public class TripsRepo {

    private static volatile TripsRepo instance;

    TripDao tripDao;
    private TripsApi api;
    private TripListCache cache;
    private TripTracker tracker;

    public static TripsRepo getInstance() {
        if (instance == null) {
            synchronized (TripListCache.class) {
                if (instance == null) {
                    // Building the repo creates or fetches the database, service, cache and
                    // tracker singletons.
                    instance = new TripsRepo(
                            AppDatabase.getInstance().tripDao(),
                            ServiceLocator.getTripsService(),
                            TripListCache.getInstance(), TripTracker.getInstance());
                }
            }
        }
        return instance;
    }

    private TripsRepo(TripDao tripDao,
                      TripsApi api,
                      TripListCache cache,
                      TripTracker tracker) {
        this.tripDao = tripDao;
        this.api = api;
        this.cache = cache;
        this.tracker = tracker;
    }

    public Flowable<TripsSnapshot> observeTrips() {
        // force re-login if user unauthorized
        int userId = AppPreferences.getInstance().getUserId();

        if (userId == 0) {
            AppShutdown.forceReLogin();
            // The empty Flowable completes at once without emitting.
            return Flowable.empty();
        }

        // always refresh trips when observing
        refreshTrips();

        // Emits only after both sources have produced a value, then again whenever either changes.
        return Flowable.combineLatest(loadStoredTrips(), observeCachedTrips(),
                TripsRepo::mergeTrips);
    }

    /**
     * Keeps the stored order, newest first, and always takes data from the stored trip. The first
     * cached trip that equals it supplies only the selection flag.
     */
    private static TripsSnapshot mergeTrips(TripsSnapshot storedTrips,
                                            List<Trip> cachedTrips) {

        // add all trip from db but mix with "selected" state from cache
        List<Trip> trips = new ArrayList<>();
        for (Trip trip : storedTrips.getTrips()) {
            boolean found = false;
            for (Trip cached : cachedTrips) {
                if (cached.equals(trip)) {
                    found = true;
                    trips.add(Trip.copyWithSelection(cached, trip));
                    break;
                }
            }
            if (!found) {
                trips.add(trip);
            }
        }

        return new TripsSnapshot(trips);

    }

    public void refreshTrips() {
        // force re-login if user unauthorized
        int userId = AppPreferences.getInstance().getUserId();

        if (userId == 0) {
            AppShutdown.forceReLogin();
            return;
        }

        fetchTrips(userId);
    }

    private void fetchTrips(int userId) {
        // The path already carries a time query; Retrofit appends user_id and max_count=10.
        api.fetchTrips("api/user_trips_by_time_and_count?time=2018-02-27 13:12:32",
                userId, 10)
                .enqueue(new retrofit2.Callback<List<Trip>>() {
                    @Override
                    public void onResponse(retrofit2.Call<List<Trip>> call, Response<List<Trip>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            // Retrofit on Android calls back on the main thread, so the database
                            // write moves to the disk executor.
                            AppExecutors.getInstance().getDiskExecutor()
                                    .execute(() -> saveTrips(response));
                        }
                        timber.log.Timber.d("Trip list response");
                    }

                    private void saveTrips(Response response) {
                        // An empty list leaves stored trips untouched, since replaceTrips deletes
                        // only when the list has a first element.
                        tripDao.replaceTrips(( List<Trip> ) response.body());
                    }

                    @Override
                    public void onFailure(retrofit2.Call<List<Trip>> call, Throwable t) {
                        // Failures are only logged; subscribers keep seeing the stored list.
                        timber.log.Timber.d("Trip list error");
                    }
                });
    }

    private Flowable<TripsSnapshot> loadStoredTrips() {
        // The user id is read once when the stream is built, not on each emission, and subscribeOn
        // runs the query off the caller's thread.
        int userId = AppPreferences.getInstance().getUserId();
        return tripDao.observeUserTrips(userId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(TripsSnapshot::new);
    }

    private Flowable<List<Trip>> observeCachedTrips() {
        return cache.observe();
    }

    public Flowable<TripReport> reportTrip(TripsApi.ReportRequest reportRequest) {
        return api.reportTrip(reportRequest);
    }

    public void onLocation(Location location) {
        tracker.onLocation(location);
    }

    public Flowable<Float> observeDistance() {
        return tracker.getDistance();
    }

    public Flowable<Date> observeTime() {
        return tracker.getTime();
    }

    public static class TripsSnapshot {
        private final List<Trip> trips;

        public TripsSnapshot(List<Trip> trips) {
            // Holds the given list as is, without copying.
            this.trips = trips;
        }

        public List<Trip> getTrips() {
            return trips;
        }
    }

    public static class TripsLoadError extends RuntimeException {
    }
}
