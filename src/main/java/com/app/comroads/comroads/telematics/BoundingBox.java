/*
 * Grows a latitude/longitude box around every location passed to include, so a report can carry
 * the area its samples cover. The four edges carry Gson serialized names, and the first flag marks
 * a box that has no point yet.
 */
package com.app.comroads.comroads.telematics;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BoundingBox {
    @SerializedName("topWestlongitude")
    private float westLongitude;
    @SerializedName("buttomEastlatitude")
    private float southLatitude;
    @SerializedName("topWestlatitude")
    private float northLatitude;
    @SerializedName("buttomEastlongitude")
    private float eastLongitude;

    @Expose(serialize = false, deserialize = false)
    private boolean first = true;

    BoundingBox() { }

    /**
     * Only sets the flag; the old edges stay until the next include overwrites all four.
     */
    void reset() {
        first = true;
    }

    void include(Location aLocation) {
        float latitude = (float) aLocation.getLatitude();
        float longitude = (float) aLocation.getLongitude();

        // The first location after construction or reset sets all four edges to its own point, and
        // later ones only widen them. For example, (10, 20) then (12, 18) gives south 10, north
        // 12, west 18 and east 20.
        if (first) {
            first = false;

            southLatitude = northLatitude = latitude;
            westLongitude = eastLongitude = longitude;
        } else {
            if (latitude < southLatitude) {
                southLatitude = latitude;
            }
            if (latitude > northLatitude) {
                northLatitude = latitude;
            }

            if (longitude > eastLongitude) {
                eastLongitude = longitude;
            }
            if (longitude < westLongitude) {
                westLongitude = longitude;
            }
        }
    }

}
