package com.alteno.magnesium;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a reading was taken (not android.location.Location). Latitude and longitude are kept as
 * the text they were written with; the decimal separator may be a comma when it was formatted in
 * such a locale. Accuracy and altitude are in metres (NaN when unset), time is the fix time in
 * milliseconds since the epoch (Long.MIN_VALUE when unset).
 * <p>
 * In version-7 documents the "location" object also carried the degraded coordinates for
 * uploading, under latitudeDegraded and longitudeDegraded; {@link #DegradedFromJson7} reads those.
 */
public final class Location implements Submittable {

    private static final class JSON_ID {
        private static final String LATITUDE = "latitude";
        private static final String LONGITUDE = "longitude";
        private static final String ACCURACY = "accuracy";
        private static final String ALTITUDE = "altitude";
        private static final String TIME = "time";
        // version 7 only
        private static final String LATITUDE_DEGRADED = "latitudeDegraded";
        private static final String LONGITUDE_DEGRADED = "longitudeDegraded";

        private JSON_ID() throws AssertionError {
            throw new AssertionError();
        }
    }

    private final String mLatitude;
    private final String mLongitude;
    private final double mAccuracy;
    private final double mAltitude;
    private final long mTime;

    /**
     * @param latitude Latitude in decimal degrees, as text
     * @param longitude Longitude in decimal degrees, as text
     * @param accuracy Horizontal accuracy in metres, NaN if unknown
     * @param altitude Altitude in metres, NaN if unknown
     * @param time Time of the fix in milliseconds since the epoch, Long.MIN_VALUE if unknown
     */
    public Location(String latitude, String longitude, double accuracy, double altitude, long time) {
        mLatitude = latitude;
        mLongitude = longitude;
        mAccuracy = accuracy;
        mAltitude = altitude;
        mTime = time;
    }

    /**
     * Decodes a JSONObject encoded as a string. Decoding stops at the first field that cannot be
     * read; it and later fields stay unset. Never throws.
     *
     * @param json The JSONObject encoded as a string
     */
    public Location(String json) {
        String latitude = null;
        String longitude = null;
        double accuracy = Double.NaN;
        double altitude = Double.NaN;
        long time = Long.MIN_VALUE;

        try {
            JSONObject obj = new JSONObject(json);
            // getString also accepts numbers and gives their text.
            latitude = obj.isNull(JSON_ID.LATITUDE) ? null : obj.getString(JSON_ID.LATITUDE);
            longitude = obj.isNull(JSON_ID.LONGITUDE) ? null : obj.getString(JSON_ID.LONGITUDE);
            accuracy = obj.isNull(JSON_ID.ACCURACY) ? Double.NaN : obj.getDouble(JSON_ID.ACCURACY);
            altitude = obj.isNull(JSON_ID.ALTITUDE) ? Double.NaN : obj.getDouble(JSON_ID.ALTITUDE);
            time = obj.isNull(JSON_ID.TIME) ? Long.MIN_VALUE : obj.getLong(JSON_ID.TIME);
        }
        catch (Exception e) {
        }

        mLatitude = latitude;
        mLongitude = longitude;
        mAccuracy = accuracy;
        mAltitude = altitude;
        mTime = time;
    }

    /**
     * Reads the degraded location out of a version-7 "location" object. Only the degraded
     * latitude and longitude are taken; accuracy, altitude and time stay unset, as they are not
     * uploaded with a degraded location. As elsewhere, reading stops at the first bad field.
     *
     * @param json A version-7 location object encoded as a string
     * @return The degraded location, or null when the text holds no degraded coordinates
     */
    public static Location DegradedFromJson7(String json) {
        String latitude = null;
        String longitude = null;
        try {
            JSONObject obj = new JSONObject(json);
            latitude = obj.isNull(JSON_ID.LATITUDE_DEGRADED) ? null : obj.getString(JSON_ID.LATITUDE_DEGRADED);
            longitude = obj.isNull(JSON_ID.LONGITUDE_DEGRADED) ? null : obj.getString(JSON_ID.LONGITUDE_DEGRADED);
        }
        catch (Exception e) {
        }
        if (latitude == null && longitude == null) {
            return null;
        }
        return new Location(latitude, longitude, Double.NaN, Double.NaN, Long.MIN_VALUE);
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    @Override
    public String generate() throws IllegalStateException {
        try {
            JSONObject obj = new JSONObject();
            obj.put(JSON_ID.LATITUDE, mLatitude != null ? mLatitude : JSONObject.NULL);
            obj.put(JSON_ID.LONGITUDE, mLongitude != null ? mLongitude : JSONObject.NULL);
            // org.json rejects NaN, so unset doubles are written as null.
            obj.put(JSON_ID.ACCURACY, Double.isNaN(mAccuracy) ? JSONObject.NULL : (Object) mAccuracy);
            obj.put(JSON_ID.ALTITUDE, Double.isNaN(mAltitude) ? JSONObject.NULL : (Object) mAltitude);
            obj.put(JSON_ID.TIME, mTime == Long.MIN_VALUE ? JSONObject.NULL : (Object) mTime);
            return obj.toString();
        }
        catch (JSONException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Doubles compare by bits (via Double.equals), so two unset (NaN) values are equal.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mLatitude, mLongitude, mAccuracy, mAltitude, mTime);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Location other = (Location) obj;
        return Objects.equals(mLatitude, other.mLatitude) && Objects.equals(mLongitude, other.mLongitude)
                && Double.compare(mAccuracy, other.mAccuracy) == 0
                && Double.compare(mAltitude, other.mAltitude) == 0
                && mTime == other.mTime;
    }
}
