// Stand-in for the Google Maps Android API (play-services-maps): LatLngBounds, the rectangle
// between a south-west and a north-east corner, which may cross the 180th meridian.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * Edges count as inside. When the west edge is east of the east edge, the bounds cross the
     * 180th meridian.
     */
    public boolean contains(LatLng point) {
        if ((point.latitude < southwest.latitude) || (point.latitude > northeast.latitude)) {
            return false;
        }
        if (southwest.longitude <= northeast.longitude) {
            return (point.longitude >= southwest.longitude)
                    && (point.longitude <= northeast.longitude);
        }
        return (point.longitude >= southwest.longitude)
                || (point.longitude <= northeast.longitude);
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }
}
