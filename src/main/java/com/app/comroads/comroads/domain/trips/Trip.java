package com.app.comroads.comroads.domain.trips;

import com.app.comroads.comroads.domain.AppPreferences;
import com.google.gson.j;
import com.google.gson.k;
import com.google.gson.l;
import com.google.gson.n;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Trip as read from the server and the TripData table. The selected flag is in-memory only: the
 * constructor clears it and the insert never writes it.
 */
public class Trip {

    @com.google.gson.a.c(a = "trip_id")
    public final int tripId;

    /**
     * Has no JSON name; the deserializer fills it with the logged-in user's id.
     */
    public final int userId;

    @com.google.gson.a.c(a = "time_start")
    public final String timeStart;

    @com.google.gson.a.c(a = "time_end")
    public final String timeEnd;

    @com.google.gson.a.c(a = "distance")
    public final double distance;

    /**
     * These key spellings must match the server's JSON keys exactly.
     */
    @com.google.gson.a.c(a = "buttom_east_latitude") // SE
    public final double southEastLatitude;

    @com.google.gson.a.c(a = "buttom_east_longitude") // SE
    public final double southEastLongitude;

    @com.google.gson.a.c(a = "top_west_latitude") // NW
    public final double northWestLatitude;

    @com.google.gson.a.c(a = "top_west_longitude") // NW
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
        this.selected = false;
    }

    /**
     * Parsed lazily on first get. They stay null after a parse failure, so every later call parses
     * again.
     */
    private Date startDate;

    private Date endDate;

    private boolean selected;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Expects the local "yyyy-MM-dd HH:mm:ss" form that formatDate writes. Returns null when
     * parsing fails.
     */
    public Date getStartDate() {
        if (startDate == null) {
            DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            try {
                startDate = simpleDateFormat.parse(timeStart);
            } catch (ParseException e) {
                b.a.a_2.b(e);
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
                b.a.a_2.b(e);
            }

        }
        return endDate;
    }

    public static final k<Trip> DESERIALIZER = new k<Trip>() {

        @Override
        public Trip b(final l json,
                      final Type typeOfT,
                      final j context) {
            return parse(json, typeOfT, context);
        }

        public Trip parse(final l json,
                          final Type typeOfT,
                          final j context) {

            n object = json.k();

            return new Trip(
                    object.a("trip_id").e(),
                    AppPreferences.getInstance().getUserId(),
                    formatDate(object.a("time_start").b()),
                    formatDate(object.a("time_end").b()),
                    object.a("buttom_east_latitude").c(),
                    object.a("buttom_east_longitude").c(),
                    object.a("top_west_latitude").c(),
                    object.a("top_west_longitude").c(),
                    object.a("distance").c());
        }

        // Turns the server's UTC time into device-local text, e.g. "…T10:00:00.000Z" becomes "…
        // 12:00:00" in a UTC+2 zone. On a parse error it returns "", which getStartDate/getEndDate
        // later turn into null.
        private String formatDate(String stringDate) {

            String strCurrentDate = "";

            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date newDate = format.parse(stringDate);
                // Milliseconds are dropped. The stored text uses the zone active at parse time, so
                // a later zone change does not shift it.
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
     * Argument order matters: every field comes from tripFromStorage, and only selected comes from
     * trip.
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
