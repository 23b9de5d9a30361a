package com.app.comroads.comroads.domain.events;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.b_2;
import retrofit2.b.o;
import retrofit2.b.p;
import retrofit2.b.t;

public interface EventsApi {

    @retrofit2.b.f(a = "api/upload")
    b_2<List<Event>> fetchEvents(@t(a = "t") int timeout);

    @p(a = "api/upload")
    b_2<Void> uploadEvent(@retrofit2.b.a_2 EventUpdateRequest event);

    @o(a = "api/upload")
    b_2<Void> createEvent(@retrofit2.b.a_2 Event event);

    @p(a = "api/upload_title")
    b_2<Void> updateTitle(@retrofit2.b.a_2 EventUploadBody body);

    @p(a = "api/upload_update")
    b_2<Void> updateEventDetails(@retrofit2.b.a_2 Event event);

    class EventUploadBody {

        @com.google.gson.a.c(a = "users_id")
        private int usersId;

        @com.google.gson.a.c(a = "date")
        private String date;

        @com.google.gson.a.c(a = "title")
        private String title;

        /**
         * One formatter is shared by all bodies. The time zone is set to UTC before every format
         * call, so dates are sent as UTC in yyyy-MM-dd HH:mm:ss.
         */
        private static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        public EventUploadBody(int usersId, Date date, String title) {
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.usersId = usersId;
            this.date = formatter.format(date);
            this.title = title;
        }
    }
}
