// Stand-in for Google Play Services maps (com.google.android.gms:play-services-maps), which no
// registry serves here. Maps cannot render in this host: a plain stand-in with only the members the
// app calls, keeping the markers, polylines and camera it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /** New target, or null to keep the current one. */
    final LatLng target;
    /** New zoom level, or NaN to keep the current one. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
