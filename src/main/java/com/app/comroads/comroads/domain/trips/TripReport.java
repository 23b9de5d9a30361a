/*
 * Gson model for a trip report response: a list of samples, each wrapping one point with latitude,
 * longitude and a time string. Gson sets the fields by reflection, so samples is null when the key
 * is absent.
 */
package com.app.comroads.comroads.domain.trips;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class TripReport {
    @com.google.gson.annotations.SerializedName("samples")
    private List<Sample> samples;

    public List<Sample> getSamples() {
        return samples;
    }

    public static final class Sample {
        @com.google.gson.annotations.SerializedName("sample")
        private Point point;

        public Point getPoint() {
            return point;
        }
    }

    public static final class Point {
        @com.google.gson.annotations.SerializedName("latitude")
        private double latitude;

        @com.google.gson.annotations.SerializedName("longitude")
        private double longitude;

        @com.google.gson.annotations.SerializedName("time")
        private String time;

        /**
         * Converts to a Maps LatLng; the time string is not used here.
         */
        public LatLng toLatLng() {
            return new LatLng(latitude, longitude);
        }

        public String getTime() {
            return time;
        }
    }
}
