package com.alteno.gammapix;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

/**
 * The light twin of {@link Record}: only what a list row or a map marker shows, without the
 * description and data columns.
 */
public class RecordLabel {
    private final long mId;
    private final long mTimeOfReading;
    private final float mResult_mSvHr;
    private final int mCameraIndex;
    private final boolean mIsFrontFacing;
    @NonNull
    private final GeoCoord mLocation;

    /**
     * Reads the cursor's current row. It is built for every list row and map marker, so it never
     * throws: a failure is reported, and the values not read by then keep their defaults (no
     * location, camera -1).
     */
    public RecordLabel(Context context, @NonNull Cursor cursor) {
        long id = -1;
        long time = 0;
        float result = 0.0f;
        int cameraIndex = -1;
        boolean isFrontFacing = false;
        GeoCoord location = new GeoCoord(0.0, 0.0);

        try {
            id = cursor.getLong(cursor.getColumnIndexOrThrow(RecordsProviderContract._ID));
            // The time must be read before the location, because it is passed to the decrypt call.
            time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
            result = cursor.getFloat(cursor.getColumnIndexOrThrow("result_msv_hr"));
            cameraIndex = cursor.getShort(cursor.getColumnIndexOrThrow("camera_index"));
            // Only a stored value of exactly 1 counts as true.
            isFrontFacing = cursor.getShort(cursor.getColumnIndexOrThrow("front_facing")) == 1;

            final String coordinate = new Cryptor(context, AppConfig.ENCRYPTION_STRATEGY).decrypt(
                    cursor.getString(cursor.getColumnIndexOrThrow("location")), time);

            // As in Record: the location must be exactly "lat,lon", anything else leaves 0.0, 0.0.
            final String[] coordinates = coordinate.split(",");
            if (coordinates.length == 2) {
                location = new GeoCoord(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
            }
        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
        }

        mId = id;
        mTimeOfReading = time;
        mResult_mSvHr = result;
        mCameraIndex = cameraIndex;
        mIsFrontFacing = isFrontFacing;
        mLocation = location;
    }

    /**
     * The provider's _id of the record, or -1 if it could not be read.
     */
    public long getId() {
        return mId;
    }

    public long getTimeOfReading_mSec() {
        return mTimeOfReading;
    }

    public float getResult_mSvHr() {
        return mResult_mSvHr;
    }

    public int getCameraIndex() {
        return mCameraIndex;
    }

    public boolean isFrontFacing() {
        return mIsFrontFacing;
    }

    @NonNull
    public GeoCoord getLocation() {
        return mLocation;
    }

    @NonNull
    public String getFormattedResult(Context context, @NonNull RadiationUnit units) {
        return Utilities.doseRateText(context, mResult_mSvHr, units);
    }

    /**
     * Same drawables as {@link Record#getImageId()}: levels 1 to 5 have their own, any other
     * level uses results_0.
     */
    public int getImageId() {
        return Record.getImageId(mResult_mSvHr);
    }
}
