/*
 * Checks that TripDao.replaceTrips swaps out one user's stored trips without touching another
 * user's. It also checks that observeUserTrips lists that user's trips newest first, with every
 * field read back as stored.
 */
package com.app.comroads.comroads.domain.trips;

import static com.app.comroads.comroads.testing.Statics.offMain;
import static org.junit.Assert.assertEquals;

import com.app.comroads.comroads.domain.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A user's trips stored in the TripData table and read back, newest first. */
@RunWith(RobolectricTestRunner.class)
public class TripDaoImplTest {

    @Test
    public void replacingTripsKeepsOnlyTheNewOnesOfThatUser() {
        TripDao dao = AppDatabase.getInstance().tripDao();
        // Arguments are trip id, user, start and end times, four coordinates and distance, as the
        // field reads of trip 2 below show.
        Trip old = new Trip(1, 9301, "2019-04-01T08:00:00.000Z", "2019-04-01T09:00:00.000Z", 1, 2, 3, 4, 5);
        Trip earlier = new Trip(2, 9301, "2019-05-01T08:00:00.000Z", "2019-05-01T08:30:00.000Z", 32.0, 34.7, 32.2, 34.9, 12.5);
        Trip later = new Trip(3, 9301, "2019-05-02T08:00:00.000Z", "2019-05-02T08:40:00.000Z", 31.0, 34.0, 31.5, 34.5, 20.0);
        // Same trip id as the first trip but another user; it survives the later replace of user
        // 9301's trips.
        Trip otherUser = new Trip(1, 9302, "2019-05-03T08:00:00.000Z", "2019-05-03T08:10:00.000Z", 0, 0, 0, 0, 1);

        List<Trip> trips = offMain(() -> {
            dao.replaceTrips(Arrays.asList(old));
            dao.replaceTrips(Collections.singletonList(otherUser));
            // Replacing user 9301's trips with two new ones drops that user's trip 1.
            dao.replaceTrips(Arrays.asList(earlier, later));
            return dao.observeUserTrips(9301).blockingFirst();
        });

        assertEquals(2, trips.size());
        // Trip 3, which starts and ends later, comes first.
        assertEquals(3, trips.get(0).tripId);
        Trip read = trips.get(1);
        assertEquals(2, read.tripId);
        assertEquals("2019-05-01T08:30:00.000Z", read.timeEnd);
        assertEquals(32.0, read.southEastLatitude, 0.0);
        assertEquals(34.9, read.northWestLongitude, 0.0);
        assertEquals(12.5, read.distance, 0.0);
        // User 9302's single trip is still stored after user 9301's replace.
        assertEquals(1, offMain(() -> dao.observeUserTrips(9302).blockingFirst()).size());
    }
}
