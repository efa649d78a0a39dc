// Stand-in for the Google Maps Android API (play-services-maps): GoogleMap, the map object behind a
// SupportMapFragment. It draws nothing; it keeps the camera, the markers, the flags and the
// listeners, works out the visible bounds from camera and view size (Web Mercator, 256 dp tiles),
// and lets a test tap a marker or its info window (clickMarker, clickInfoWindow).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GoogleMap {
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    private static final double TILE_SIZE_DP = 256.0;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        /**
         * @return true if the click was handled; false lets the map open the info window
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private View mView;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM);
    private boolean mMyLocationEnabled;
    private boolean mBuildingsEnabled;
    private boolean mIndoorEnabled;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;

    /**
     * Tells the camera-idle listener, as the map does once a camera move has ended.
     */
    private final Runnable mCameraIdle = new Runnable() {
        @Override
        public void run() {
            if (mOnCameraIdleListener != null) {
                mOnCameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(Context context) {
        mContext = context;
    }

    /**
     * The view whose size sets the visible region; null while SupportMapFragment has no view.
     */
    void setView(View view) {
        mView = view;
    }

    /**
     * Like the real map, throws SecurityException when enabling without a location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
                && (mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)) {
            throw new SecurityException("my-location layer needs a location permission");
        }
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return mBuildingsEnabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        mIndoorEnabled = enabled;
    }

    public boolean isIndoorEnabled() {
        return mIndoorEnabled;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /**
     * Moves the camera at once; the zoom is kept within the map's range. The camera-idle listener
     * is told afterwards from the main looper, once for several moves in a row.
     */
    public void moveCamera(CameraUpdate update) {
        final LatLng target = (update.mTarget != null) ? update.mTarget : mCameraPosition.target;
        final float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.mZoom));
        mCameraPosition = new CameraPosition(target, zoom);

        mMainHandler.removeCallbacks(mCameraIdle);
        mMainHandler.post(mCameraIdle);
    }

    /**
     * The visible bounds are computed from the camera target and zoom and the view's size (the
     * screen's size while the view has not been laid out).
     */
    public Projection getProjection() {
        final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        int widthPx = (mView != null) ? mView.getWidth() : 0;
        int heightPx = (mView != null) ? mView.getHeight() : 0;
        if ((widthPx <= 0) || (heightPx <= 0)) {
            widthPx = metrics.widthPixels;
            heightPx = metrics.heightPixels;
        }

        final double worldDp = TILE_SIZE_DP * Math.pow(2.0, mCameraPosition.zoom);
        final double halfWidth = widthPx / metrics.density / 2.0 / worldDp;
        final double halfHeight = heightPx / metrics.density / 2.0 / worldDp;

        final LatLng target = mCameraPosition.target;
        final double centreY = latitudeToY(target.latitude);
        final double north = yToLatitude(Math.max(0.0, centreY - halfHeight));
        final double south = yToLatitude(Math.min(1.0, centreY + halfHeight));

        double west = -180.0;
        double east = Math.nextDown(180.0);
        // Narrower than the world: the edges may wrap past the 180th meridian, which LatLng and
        // LatLngBounds handle.
        if (halfWidth < 0.5) {
            west = target.longitude - (halfWidth * 360.0);
            east = target.longitude + (halfWidth * 360.0);
        }

        return new Projection(new VisibleRegion(
                new LatLngBounds(new LatLng(south, west), new LatLng(north, east))));
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        pruneRemovedMarkers();
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Stand-in only: the markers on the map now, in the order they were added.
     */
    public List<Marker> getMarkers() {
        pruneRemovedMarkers();
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }

    /**
     * Stand-in only: the user taps a marker. The marker-click listener is asked first; if it does
     * not handle the tap, the marker's info window opens and any other one closes.
     */
    public void clickMarker(Marker marker) {
        if (marker.isRemoved() || !mMarkers.contains(marker)) {
            throw new IllegalArgumentException("marker is not on this map");
        }
        if ((mOnMarkerClickListener == null) || !mOnMarkerClickListener.onMarkerClick(marker)) {
            for (final Marker other : mMarkers) {
                other.hideInfoWindow();
            }
            marker.showInfoWindow();
        }
    }

    /**
     * Stand-in only: the user taps the open info window of a marker.
     */
    public void clickInfoWindow(Marker marker) {
        if (marker.isRemoved() || !marker.isInfoWindowShown()) {
            throw new IllegalStateException("marker has no open info window");
        }
        if (mOnInfoWindowClickListener != null) {
            mOnInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    private void pruneRemovedMarkers() {
        for (Iterator<Marker> it = mMarkers.iterator(); it.hasNext(); ) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
    }

    /**
     * Web Mercator: 0 at the top of the world, 1 at the bottom.
     */
    private static double latitudeToY(double latitude) {
        final double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - (Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI));
    }

    private static double yToLatitude(double y) {
        return 90.0 - (360.0 * Math.atan(Math.exp((y - 0.5) * 2.0 * Math.PI)) / Math.PI);
    }
}
