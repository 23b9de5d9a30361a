/*
 * Retrofit interface for the event endpoints: a GET lists events with a timeout query value, a
 * POST creates an event, and three PUTs send an update request, a title body or full event
 * details. EventUploadBody carries the Gson-named fields users_id, date and title for the title
 * update.
 */
package com.app.comroads.comroads.domain.events;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface EventsApi {

    @retrofit2.http.GET("api/upload")
    Call<List<Event>> fetchEvents(@Query("t") int timeout);

    @PUT("api/upload")
    Call<Void> uploadEvent(@retrofit2.http.Body EventUpdateRequest event);

    @POST("api/upload")
    Call<Void> createEvent(@retrofit2.http.Body Event event);

    @PUT("api/upload_title")
    Call<Void> updateTitle(@retrofit2.http.Body EventUploadBody body);

    @PUT("api/upload_update")
    Call<Void> updateEventDetails(@retrofit2.http.Body Event event);

    class EventUploadBody {

        @com.google.gson.annotations.SerializedName("users_id")
        private int usersId;

        @com.google.gson.annotations.SerializedName("date")
        private String date;

        @com.google.gson.annotations.SerializedName("title")
        private String title;

        /**
         * Every body shares this one formatter, so it is locked while the UTC zone is set and the
         * date formatted; the date is always sent as yyyy-MM-dd HH:mm:ss in UTC, whatever the
         * device zone.
         */
        private static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        public EventUploadBody(int usersId, Date date, String title) {
            synchronized (formatter) {
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                this.date = formatter.format(date);
            }
            this.usersId = usersId;
            this.title = title;
        }
    }
}
