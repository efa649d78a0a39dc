// Stand-in for the Google Maps Android API (play-services-maps): CameraPosition, the target and
// zoom level the map is looking at (no tilt or bearing here).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
