/*
 * Feeds the base class's last fix from the Play services fused provider, asking for high-accuracy
 * updates about once a second. enable() unregisters the shared callback and seeds the fix from the
 * client's last known location if none is held yet. It then registers the callback on the main
 * looper. stop() unregisters it, and the base close() reaches it through stop(). Each result's
 * last location goes through setLocation, which ignores nulls.
 */
package com.alteno.gammapix.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.alteno.gammapix.AutomaticErrorReporting;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Location from Play services' fused provider at high accuracy. Needs ACCESS_FINE_LOCATION.
 */
public class FusedLocationListener extends LocationListener {
    /**
     * This is the preferred spacing between updates; the provider may deliver sooner, but no
     * sooner than FASTEST_INTERVAL_MSEC (500 ms).
     */
    private static final long INTERVAL_MSEC = 1000;
    private static final long FASTEST_INTERVAL_MSEC = 500;

    @NonNull
    private final FusedLocationProviderClient mClient;

    private final LocationCallback mCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                setLocation(locationResult.getLastLocation());
            }
        }
    };

    public FusedLocationListener(@NonNull Context context) {
        // Uses the application context, so the client keeps no reference to the possibly
        // shorter-lived context passed in.
        mClient = LocationServices.getFusedLocationProviderClient(context.getApplicationContext());
    }

    /**
     * Updates arrive on the main looper. Until the first one, the last known fix is used.
     */
    @Override
    public void enable(@NonNull Context context) {
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(INTERVAL_MSEC)
                .setFastestInterval(FASTEST_INTERVAL_MSEC);

        try {
            // a second enable must not register the callback twice
            mClient.removeLocationUpdates(mCallback);
            mClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // The last-location task completes asynchronously and may land after a fresh
                    // update; this check stops it from overwriting that newer fix.
                    if (getLocation() == null) {
                        setLocation(location);
                    }
                }
            });
            mClient.requestLocationUpdates(request, mCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Thrown without location permission. If it comes before requestLocationUpdates, that
            // call is skipped and no updates are registered.
            AutomaticErrorReporting.reportError(e);
        }
    }

    @Override
    public void stop() {
        mClient.removeLocationUpdates(mCallback);
    }
}
