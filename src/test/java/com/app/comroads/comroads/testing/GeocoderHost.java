package com.app.comroads.comroads.testing;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host plumbing: the device's geocoder, which answers any Geocoder the app makes from the places
 * a test has put on its map (Robolectric's own ShadowGeocoder answers per instance, and the app
 * makes a new Geocoder for each lookup). Use with @Config(shadows = GeocoderHost.class).
 */
@Implements(Geocoder.class)
public class GeocoderHost {

    private static final Map<String, String> PLACES = new ConcurrentHashMap<>();

    public static void put(double latitude, double longitude, String addressLine) {
        PLACES.put(key(latitude, longitude), addressLine);
    }

    private static String key(double latitude, double longitude) {
        return String.format(Locale.US, "%.4f,%.4f", latitude, longitude);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("latitude/longitude out of range");
        }
        List<Address> out = new ArrayList<>();
        String line = PLACES.get(key(latitude, longitude));
        if (line != null && maxResults > 0) {
            Address address = new Address(Locale.US);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setAddressLine(0, line);
            out.add(address);
        }
        return out;
    }

    @Resetter
    public static void reset() {
        PLACES.clear();
    }
}
