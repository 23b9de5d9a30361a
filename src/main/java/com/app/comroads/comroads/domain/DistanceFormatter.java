/*
 * Formats a distance in meters as a localized label: whole meters below one kilometer, kilometers
 * with one decimal from there up, plus a fixed highway label string.
 */
package com.app.comroads.comroads.domain;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.R;

public final class DistanceFormatter {

    public static String formatDistance(float distanceInMeters) {
        // Exactly zero uses the kilometer template with "0", so zero reads in kilometers while
        // small non-zero distances read in meters.
        if (distanceInMeters == 0f) {
            final String distance = String.format("%d", 0);

            return AppController.getInstance().getString(R.string.row_trip_distance_km, distance);
        } else if (distanceInMeters < 1000f) {
            final String distance = String.format("%d", (int) distanceInMeters);
            return AppController.getInstance().getString(R.string.row_trip_distance_m, distance);
        } else {
            final String distance = String.format("%.1f", distanceInMeters / 1000);
            return AppController.getInstance().getString(R.string.row_trip_distance_km, distance);
        }
    }

    public static String getHighwayName(){
        return AppController.getInstance().getString(R.string.row_gallery_item_hway);
    }
}
