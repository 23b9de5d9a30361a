/*
 * Models one trip and builds it from the server's JSON. DESERIALIZER reads the keys by hand and
 * rewrites both UTC timestamps as local "yyyy-MM-dd HH:mm:ss" strings. It also stamps the
 * logged-in user id from AppPreferences. getStartDate and getEndDate parse those strings back into
 * Dates and cache them. Only the cached dates and the selection flag change after construction,
 * and copyWithSelection moves that flag onto a fresh copy of stored data.
 */
package com.app.comroads.comroads.domain.trips;

import com.app.comroads.comroads.domain.AppPreferences;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Trip {

    @SerializedName("trip_id")
    public final int tripId;

    /**
     * No JSON key is read for this field: DESERIALIZER fills it with the current user's id from
     * preferences.
     */
    public final int userId;

    @SerializedName("time_start")
    public final String timeStart;

    @SerializedName("time_end")
    public final String timeEnd;

    @SerializedName("distance")
    public final double distance;

    /**
     * These four bounding-box keys must match the server's spelling exactly, because DESERIALIZER
     * looks them up by the same strings.
     */
    @SerializedName("buttom_east_latitude") // SE
    public final double southEastLatitude;

    @SerializedName("buttom_east_longitude") // SE
    public final double southEastLongitude;

    @SerializedName("top_west_latitude") // NW
    public final double northWestLatitude;

    @SerializedName("top_west_longitude") // NW
    public final double northWestLongitude;

    public Trip(final int tripId, final int userId,
                final String timeStart, final String timeEnd,
                final double southEastLatitude, final double southEastLongitude,
                final double northWestLatitude, final double northWestLongitude,
                final double distance) {
        super();
        this.tripId = tripId;
        this.userId = userId;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.distance = distance;
        this.southEastLatitude = southEastLatitude;
        this.southEastLongitude = southEastLongitude;
        this.northWestLatitude = northWestLatitude;
        this.northWestLongitude = northWestLongitude;
        // Every new Trip starts unselected; only setSelected or copyWithSelection changes that.
        this.selected = false;
    }

    /**
     * Parsed lazily from timeStart and left null until a parse succeeds, so a failed parse is
     * retried on the next call.
     */
    private Date startDate;

    private Date endDate;

    private boolean selected;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Date getStartDate() {
        if (startDate == null) {
            // Parses in the device's default time zone, which is the zone formatDate wrote the
            // string in.
            DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            try {
                startDate = simpleDateFormat.parse(timeStart);
            } catch (ParseException e) {
                // On an unparsable string, such as the one formatDate leaves after its own
                // failure, the error is only logged and the method returns null.
                timber.log.Timber.d(e);
            }
        }

        return startDate;
    }

    public Date getEndDate() {
        if (endDate == null) {
            DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            try {
                endDate = simpleDateFormat.parse(timeEnd);
            } catch (ParseException e) {
                timber.log.Timber.d(e);
            }

        }
        return endDate;
    }

    public static final JsonDeserializer<Trip> DESERIALIZER = new JsonDeserializer<Trip>() {

        @Override
        public Trip deserialize(final JsonElement json,
                      final Type typeOfT,
                      final JsonDeserializationContext context) {
            return parse(json, typeOfT, context);
        }

        public Trip parse(final JsonElement json,
                          final Type typeOfT,
                          final JsonDeserializationContext context) {

            // Throws if the element is not a JSON object. A missing key makes get return null, so
            // the chained getAs call throws and the whole trip fails to parse.
            JsonObject object = json.getAsJsonObject();

            return new Trip(
                    object.get("trip_id").getAsInt(),
                    AppPreferences.getInstance().getUserId(),
                    formatDate(object.get("time_start").getAsString()),
                    formatDate(object.get("time_end").getAsString()),
                    object.get("buttom_east_latitude").getAsDouble(),
                    object.get("buttom_east_longitude").getAsDouble(),
                    object.get("top_west_latitude").getAsDouble(),
                    object.get("top_west_longitude").getAsDouble(),
                    object.get("distance").getAsDouble());
        }

        // Converts a UTC timestamp ending in "T10:00:00.000Z" to local wall time, e.g. ending in
        // "12:00:00" on a device two hours ahead of UTC. Returns an empty string if the input does
        // not match the pattern.
        private String formatDate(String stringDate) {

            String strCurrentDate = "";

            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                // The 'Z' in the pattern is a quoted literal, not a zone marker, so UTC must be
                // set here or the time would be read as local.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date newDate = format.parse(stringDate);
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getDefault());
                strCurrentDate = format.format(newDate);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            return strCurrentDate;
        }
    };

    /**
     * Takes every data field from tripFromStorage and only the selection flag from trip.
     */
    public static Trip copyWithSelection(Trip trip, Trip tripFromStorage) {
        Trip newTrip = new Trip(tripFromStorage.tripId, tripFromStorage.userId, tripFromStorage.timeStart,
                tripFromStorage.timeEnd, tripFromStorage.southEastLatitude,
                tripFromStorage.southEastLongitude, tripFromStorage.northWestLatitude,
                tripFromStorage.northWestLongitude, tripFromStorage.distance);
        newTrip.setSelected(trip.selected);
        return newTrip;
    }
}
