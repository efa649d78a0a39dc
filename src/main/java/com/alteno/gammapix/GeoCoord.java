package com.alteno.gammapix;

/**
 * A latitude / longitude pair in degrees, as stored with a record. (0, 0) means the record has no
 * location.
 */
public class GeoCoord {
    public final double latitude;
    public final double longitude;

    public GeoCoord(double lat, double lon) {
        latitude = lat;
        longitude = lon;
    }
}
