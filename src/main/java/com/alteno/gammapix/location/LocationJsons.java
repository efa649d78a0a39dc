package com.alteno.gammapix.location;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * The listener's fix, taken once at construction, as magnesium Locations: the full fix and the
 * degraded one that goes with uploads.
 */
public class LocationJsons {
    /**
     * Decimal places kept in a degraded location; three places are about 110 m of latitude.
     */
    private static final int DEGRADED_DECIMALS = 3;
    private static final int FULL_DECIMALS = 6;

    @Nullable
    private final android.location.Location mFix;

    public LocationJsons(@Nullable LocationListener locationListener) {
        mFix = (locationListener != null) ? locationListener.getLocation() : null;
    }

    /**
     * @return The fix with accuracy, altitude and fix time where known; null without a fix
     */
    @Nullable
    public com.alteno.magnesium.Location getLocation() {
        if (mFix == null) {
            return null;
        }
        return new com.alteno.magnesium.Location(
                format(mFix.getLatitude(), FULL_DECIMALS),
                format(mFix.getLongitude(), FULL_DECIMALS),
                mFix.hasAccuracy() ? mFix.getAccuracy() : Double.NaN,
                mFix.hasAltitude() ? mFix.getAltitude() : Double.NaN,
                mFix.getTime());
    }

    /**
     * @return Only latitude and longitude, rounded to DEGRADED_DECIMALS; null without a fix
     */
    @Nullable
    public com.alteno.magnesium.Location getDegradedLocation() {
        if (mFix == null) {
            return null;
        }
        return new com.alteno.magnesium.Location(
                format(mFix.getLatitude(), DEGRADED_DECIMALS),
                format(mFix.getLongitude(), DEGRADED_DECIMALS),
                Double.NaN, Double.NaN, Long.MIN_VALUE);
    }

    /**
     * Always with a '.' separator, whatever the default locale.
     */
    @NonNull
    private static String format(double degrees, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", degrees);
    }
}
