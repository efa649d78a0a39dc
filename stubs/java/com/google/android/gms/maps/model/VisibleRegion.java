// Stand-in for the Google Maps Android API (play-services-maps): VisibleRegion, reduced to the
// bounds of what the map view shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
