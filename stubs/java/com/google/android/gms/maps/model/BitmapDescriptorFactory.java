// Stand-in for the Google Maps Android API (play-services-maps): BitmapDescriptorFactory, reduced
// to icons taken from drawable resources.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
