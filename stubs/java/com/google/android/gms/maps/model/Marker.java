// Stand-in for the Google Maps Android API (play-services-maps): Marker, a pin placed on the map
// by GoogleMap.addMarker. It keeps its options, whether it was removed and whether its info window
// is open; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final BitmapDescriptor mIcon;
    private boolean mRemoved;
    private boolean mInfoWindowShown;

    /**
     * Stand-in only: markers are made by GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /**
     * Stand-in only: the icon the marker was added with, or null for the default pin.
     */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void remove() {
        mRemoved = true;
        mInfoWindowShown = false;
    }

    /**
     * Stand-in only: whether {@link #remove()} has been called.
     */
    public boolean isRemoved() {
        return mRemoved;
    }

    /**
     * A marker without a title has no info window, so nothing opens for it.
     */
    public void showInfoWindow() {
        mInfoWindowShown = !mRemoved && (mTitle != null);
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
