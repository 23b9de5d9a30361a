/*
 * Retrofit interface that posts a telematics report to api/report, with the Gson-serialized
 * request body as a nested class.
 */
package com.app.comroads.comroads.domain.telematics;

import com.app.comroads.comroads.telematics.BoundingBox;
import com.app.comroads.comroads.telematics.TelematicsSample;
import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.http.POST;

public interface ReportService {
    final class ReportBody {
        @SerializedName("token")
        private int token;
        @SerializedName("time")
        private String time;
        @SerializedName("index")
        private int index;
        @SerializedName("geoBox")
        private BoundingBox geoBox;
        @SerializedName("samples")
        private List<TelematicsSample> samples;

        ReportBody(int sequenceNumber, BoundingBox region, List<TelematicsSample> samples, int userId) {
            token = userId;

            // The US locale and the UTC zone keep the digits and the clock independent of device
            // settings. A new SimpleDateFormat for each body avoids sharing that class between
            // threads.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date time = new Date();
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.time = format.format(time);

            index = sequenceNumber;
            geoBox = region;
            this.samples = samples;
        }
    }

    @POST("api/report")
    Call<Void> postReport(@retrofit2.http.Body ReportBody body);
}
