// Stand-in for the Google Maps Android API (play-services-maps): BitmapDescriptor, a marker icon.
// Nothing is drawn: the descriptor only remembers which drawable resource it names.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /**
     * Stand-in only: the drawable resource id given to {@link BitmapDescriptorFactory#fromResource}.
     */
    public int getResourceId() {
        return mResourceId;
    }
}
