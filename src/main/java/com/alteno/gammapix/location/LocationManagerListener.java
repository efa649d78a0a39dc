/*
 * Feeds the base class's last fix from the platform LocationManager, using the GPS and network
 * providers together. enable() fetches the manager again if needed and unregisters the one shared
 * listener. For each of the two providers that the device lists, it seeds the fix from that
 * provider's last known location when that is newer, then registers for updates on the main
 * looper. stop() unregisters the listener. Every onLocationChanged goes straight to setLocation,
 * so whichever provider reports last wins, whatever its accuracy.
 */
package com.alteno.gammapix.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alteno.gammapix.AutomaticErrorReporting;

import java.util.List;

/**
 * Location from Android's LocationManager, GPS and network providers, used when Play services
 * are not available. Needs ACCESS_FINE_LOCATION.
 */
public class LocationManagerListener extends LocationListener {
    /**
     * With a zero minimum distance, updates are limited by time alone and keep coming even while
     * the phone is still.
     */
    private static final long MIN_TIME_MSEC = 1000;
    private static final float MIN_DISTANCE_METERS = 0.0f;
    /**
     * Order matters for seeding: the fix that replaces the held one must be strictly newer, so on
     * equal times the GPS fix, checked first, stays.
     */
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER
    };

    @Nullable
    private LocationManager mLocationManager;

    private final android.location.LocationListener mListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationManagerListener(@NonNull Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Updates arrive on the main looper. Until the first one, the newest last-known fix of the
     * providers is used.
     */
    @Override
    public void enable(@NonNull Context context) {
        // The constructor's lookup may have given null; it is retried here, and enable returns
        // quietly with nothing registered if it is still null.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
        if (mLocationManager == null) {
            return;
        }

        // a second enable must not register the listener twice
        mLocationManager.removeUpdates(mListener);

        try {
            List<String> available = mLocationManager.getAllProviders();
            for (String provider : PROVIDERS) {
                if (available != null && available.contains(provider)) {
                    Location lastKnown = mLocationManager.getLastKnownLocation(provider);
                    Location current = getLocation();
                    // Example: with a held fix at time 1000, a GPS last-known fix at 900 is
                    // skipped, and a network fix at 1200 then replaces the held one.
                    if (lastKnown != null && (current == null || lastKnown.getTime() > current.getTime())) {
                        setLocation(lastKnown);
                    }
                    mLocationManager.requestLocationUpdates(provider, MIN_TIME_MSEC,
                            MIN_DISTANCE_METERS, mListener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // A failure here stops the loop, so a provider not yet reached gets no updates.
            AutomaticErrorReporting.reportError(e);
        }
    }

    @Override
    public void stop() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mListener);
        }
    }
}
