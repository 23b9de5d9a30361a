/*
 * Turns a latitude and longitude into a one-line address with the platform Geocoder, asking for at
 * most one match and returning its first address line, or the text "Not Available" when the
 * coordinates are rejected or no match comes back.
 */
package com.app.comroads.comroads.domain;

import android.location.Address;
import android.location.Geocoder;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.utils.CollectionUtils;

import logging.core.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AddressResolver {

    public static String getAddress(double latitude, double longitude) throws IOException {
        AppController.getInstance();
        Geocoder coder = new Geocoder(AppController.getInstance(), Locale.getDefault());
        List<Address> addresses = null;

        try {
            // Out-of-range coordinates such as latitude 91 throw IllegalArgumentException, handled
            // below; an IOException from the geocoder is not caught and reaches the caller.
            addresses = coder.getFromLocation(latitude, longitude, 1);
        } catch (IllegalArgumentException e) {
            Logger.error(e, "Invalid LatLng. Latitude = %f, Longitude = %f", latitude, longitude);
            return "Not Available";
        }

        if (CollectionUtils.isNotEmpty(addresses)) {
            Logger.info("Events processing - Address Found");
            return addresses.get(0).getAddressLine(0);
        }
        Logger.info("Events processing - Address Not Found");
        return "Not Available";
    }
}
