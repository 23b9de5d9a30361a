package com.app.comroads.comroads.domain.trips;

import android.location.Location;

import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.network.ServiceLocator;
import com.app.comroads.comroads.utils.AppExecutors;
import com.app.comroads.comroads.utils.AppShutdown;

import io.reactivex.d_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.q;

/**
 * Combines data from local {@link AppDatabase} and {@link TripsApi} and provides unified API to ui.
 */
public class TripsRepo {

    /**
     * Volatile so the double-checked lock in getInstance never hands out a partly built instance.
     */
    private static volatile TripsRepo instance;

    TripDao tripDao;
    private TripsApi api;
    private TripListCache cache;
    private TripTracker tracker;

    public static TripsRepo getInstance() {
        if (instance == null) {
            synchronized (TripListCache.class) {
                if (instance == null) {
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

    /**
     * Stream of the current user's stored trips, each carrying the selection flag from the list
     * cache. With no user id (0) it forces re-login and returns at once, without a refresh.
     */
    public d_2<TripsSnapshot> observeTrips() {
        // force re-login if user unauthorized
        int userId = AppPreferences.getInstance().getUserId();

        if (userId == 0) {
            AppShutdown.forceReLogin();
            return d_2.d();
        }

        // always refresh trips when observing
        refreshTrips();

        // Every result is rebuilt from both sources by mergeTrips.
        return d_2.a(loadStoredTrips(), observeCachedTrips(),
                TripsRepo::mergeTrips);
    }

    /**
     * Keeps stored order and stored field values. Only the selected flag comes from an equal
     * cached trip. Stored trips without a cached match pass unchanged, and cached trips without a
     * stored match are dropped. Cost is stored × cached comparisons.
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

    /**
     * The fetched trips reach observers only through the database write in fetchTrips, never
     * directly.
     */
    public void refreshTrips() {
        // force re-login if user unauthorized
        int userId = AppPreferences.getInstance().getUserId();

        if (userId == 0) {
            AppShutdown.forceReLogin();
        }

        fetchTrips(userId);
    }

    /**
     * Asks for at most 10 trips. Rows are replaced on the disk executor, off the calling thread,
     * and only when the reply passes both checks. Otherwise the stored trips stay and the outcome
     * is only logged.
     */
    private void fetchTrips(int userId) {
        api.fetchTrips("api/user_trips_by_time_and_count?time=2018-02-27 13:12:32",
                userId, 10)
                .a(new retrofit2.d<List<Trip>>() {
                    @Override
                    public void a(retrofit2.b_2<List<Trip>> call, q<List<Trip>> response) {
                        if (response.c() && response.d() != null) {
                            AppExecutors.getInstance().getDiskExecutor()
                                    .execute(() -> saveTrips(response));
                        }
                        b.a.a_2.b("Trip list response");
                    }

                    private void saveTrips(q response) {
                        // The deserializer stamps every trip with the current user id, so the
                        // delete inside replaceTrips targets that user. An empty list leaves
                        // stored rows as they are.
                        tripDao.replaceTrips(( List<Trip> ) response.d());
                    }

                    @Override
                    public void a(retrofit2.b_2<List<Trip>> call, Throwable t) {
                        b.a.a_2.b("Trip list error");
                    }
                });
    }

    /**
     * The user id is read once, so this stream does not follow a later change of user.
     */
    private d_2<TripsSnapshot> loadStoredTrips() {
        int userId = AppPreferences.getInstance().getUserId();
        return tripDao.observeUserTrips(userId)
                .b(io.reactivex.i.a_2.b())
                .d(TripsSnapshot::new);
    }

    private d_2<List<Trip>> observeCachedTrips() {
        return cache.observe();
    }

    public d_2<TripReport> reportTrip(TripsApi.ReportRequest reportRequest) {
        return api.reportTrip(reportRequest);
    }

    public void onLocation(Location location) {
        tracker.onLocation(location);
    }

    public d_2<Float> observeDistance() {
        return tracker.getDistance();
    }

    public d_2<Date> observeTime() {
        return tracker.getTime();
    }

    /**
     * Holds the caller's list reference as given.
     */
    public static class TripsSnapshot {
        private final List<Trip> trips;

        public TripsSnapshot(List<Trip> trips) {
            this.trips = trips;
        }

        public List<Trip> getTrips() {
            return trips;
        }
    }

    public static class TripsLoadError extends RuntimeException {
    }
}
