// Stand-in for Google Play Services maps (com.google.android.gms:play-services-maps), which no
// registry serves here. Maps cannot render in this host: a plain stand-in with only the members the
// app calls, keeping the markers, polylines and camera it is given.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
