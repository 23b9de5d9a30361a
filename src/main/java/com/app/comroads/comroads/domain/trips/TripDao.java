/*
 * Data-access contract for stored trips. replaceTrips clears the first trip's user's rows before
 * inserting the new list, and an empty list deletes nothing.
 */
package com.app.comroads.comroads.domain.trips;

import io.reactivex.Flowable;

import java.util.List;

public abstract class TripDao {
    void replaceTrips(List<Trip> trips) {
        if (trips.size() > 0) {
            int userId = trips.get(0).userId;
            deleteUserTrips(userId);
        }
        insertTrips(trips);
    }

    abstract Flowable<List<Trip>> observeUserTrips (final int userId);

    protected abstract void deleteUserTrips(int userId);

    protected abstract void insertTrips(List<Trip> trips);
}
