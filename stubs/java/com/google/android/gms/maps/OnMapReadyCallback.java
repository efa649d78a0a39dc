// Stand-in for the Google Maps Android API (play-services-maps): OnMapReadyCallback, told by
// SupportMapFragment.getMapAsync once the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
