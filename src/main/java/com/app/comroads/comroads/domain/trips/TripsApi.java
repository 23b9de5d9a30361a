package com.app.comroads.comroads.domain.trips;

import io.reactivex.d_2;

import java.util.List;

import retrofit2.b.o;
import retrofit2.b.t;
import retrofit2.b.x;

public interface TripsApi {
    /**
     * The full relative url is supplied per call, with user_id and max_count sent alongside it.
     */
    @retrofit2.b.f
    retrofit2.b_2<List<Trip>> fetchTrips(@x String url, @t(a = "user_id") int userId, @t(a = "max_count") int countT );

    @o(a = "api/report_of_trip")
    d_2<TripReport> reportTrip(@retrofit2.b.a_2 ReportRequest reportRequest);

    /**
     * Request body for a report; it carries only the trip id under "trip_id".
     */
    final class ReportRequest {
        @com.google.gson.a.c(a = "trip_id")
        private int tripId;

        public ReportRequest(final int tripId) {
            this.tripId = tripId;
        }
    }
}
