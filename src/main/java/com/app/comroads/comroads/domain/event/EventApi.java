/*
 * Declares the endpoint that reports a download issue, and the body it sends with the event time
 * turned into a string when the body is built.
 */
package com.app.comroads.comroads.domain.event;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface EventApi {

    @POST("api/event_issue")
    Call<ResponseBody> postEventIssue(@Body EventIssueBody body);

    @SuppressWarnings({"SpellCheckingInspection", "unused"})
    class EventIssueBody {

        // netWorkBytes is sent as expected_bytes and totalBytes as downloaded_bytes. The date is
        // formatted here, so later changes to the Date object do not alter the body.
        public EventIssueBody(Date date, int userId, long netWorkBytes, long totalBytes, String resolution) {
            this.eventDate = dateFormat.format(date);
            this.userId = userId;
            this.expectedBytes = netWorkBytes;
            this.downloadedBytes = totalBytes;
            this.resolution = resolution;
        }

        // The pattern gives year-month-day and 24-hour time to the second, in the default time
        // zone, with no zone marker in the output.
        private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        @SerializedName("user_id")
        private final int userId;

        @SerializedName("event_date")
        private final String eventDate;

        @SerializedName("expected_bytes")
        private final long expectedBytes;

        @SerializedName("downloaded_bytes")
        private final long downloadedBytes;

        @SerializedName("resolution")
        private final String resolution;
    }

}
