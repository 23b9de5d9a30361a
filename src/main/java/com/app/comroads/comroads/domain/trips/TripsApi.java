/*
 * Retrofit endpoints for trips. fetchTrips returns a Call for asynchronous enqueue, with user_id
 * and max_count added to the given relative URL. reportTrip posts a ReportRequest serialized as a
 * trip_id body.
 */
package com.app.comroads.comroads.domain.trips;

import io.reactivex.Flowable;

import java.util.List;

import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface TripsApi {
    @retrofit2.http.GET
    retrofit2.Call<List<Trip>> fetchTrips(@Url String url, @Query("user_id") int userId, @Query("max_count") int countT );

    @POST("api/report_of_trip")
    Flowable<TripReport> reportTrip(@retrofit2.http.Body ReportRequest reportRequest);

    final class ReportRequest {
        @com.google.gson.annotations.SerializedName("trip_id")
        private int tripId;

        public ReportRequest(final int tripId) {
            this.tripId = tripId;
        }
    }
}
