/*
 * Builds an immutable view of one saved reading from a database Cursor row whose columns
 * PROJECTION lists. Plain columns are read directly, while the location description, coordinates
 * and submission data are decrypted by a Cryptor using the reading's time. The decrypted data is
 * parsed into a Submission that supplies the summary Result and the real-time Result list, and a
 * static helper maps an mSv/h dose rate to a level drawable.
 */
package com.alteno.gammapix;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.Submission;

import java.util.ArrayList;

public class Record {
    /**
     * The constructor finds columns by name through getColumnIndex, so a query needs these columns
     * but not this order.
     */
    public final static String[] PROJECTION = {
            "time",                 // index 0
            "result_msv_hr",        // index 1
            "location_description", // index 2
            "calibrated",           // index 3
            "camera_index",         // index 4
            "front_facing",         // index 5
            "reading_type",         // index 6
            "location",             // index 7
            "data",                 // index 8
    };

    private final long mTimeOfReading;
    private final float mResult_mSvHr;
    @Nullable
    private final String mLocationDescription;
    private final boolean mIsCalibrated;
    private final int mCameraIndex;
    private final boolean mIsFrontFacing;
    private final ReadingType mReadingType;
    @NonNull
    private final GeoCoord mLocation;
    @NonNull
    private final Submission mSubmission;


    public Record(Context context, @NonNull Cursor cursor) {
        mTimeOfReading = cursor.getLong(cursor.getColumnIndex("time"));
        mResult_mSvHr = cursor.getFloat(cursor.getColumnIndex("result_msv_hr"));

        // Each decrypt call below also takes this row's reading time, so fields decrypt against
        // the time they were saved with.
        Cryptor cryptor = new Cryptor(context, AppConfig.ENCRYPTION_STRATEGY);

        String description = null;

        try {
            String description_encrypted = cursor.getString(cursor.getColumnIndex("location_description"));
            // A null or empty stored description stays null without decrypting.
            if (description_encrypted != null && !description_encrypted.isEmpty()) {
                description = cryptor.decrypt(description_encrypted, mTimeOfReading);
            }
        } catch (Exception e) {
            // A failed description decrypt is reported and leaves the description null rather than
            // failing the whole record.
            AutomaticErrorReporting.reportError(e);
        }
        mLocationDescription = description;

        // Flags are stored as shorts, and only the value 1 counts as true.
        mIsCalibrated = cursor.getShort(cursor.getColumnIndex("calibrated")) == 1;
        mCameraIndex = cursor.getShort(cursor.getColumnIndex("camera_index"));
        mIsFrontFacing = cursor.getShort(cursor.getColumnIndex("front_facing")) == 1;
        mReadingType = ReadingType.fromID(cursor.getShort(cursor.getColumnIndex("reading_type")));

        String coordinate = cursor.getString(cursor.getColumnIndex("location"));
        // Unlike the description, location and data decryption are not inside a try, so their
        // exceptions propagate out of the constructor.
        coordinate = cryptor.decrypt(coordinate, mTimeOfReading);

        String results = cursor.getString(cursor.getColumnIndex("data"));
        results = cryptor.decrypt(results, mTimeOfReading);
        mSubmission = new Submission(results);

        String[] coordinates = coordinate.split(",");

        GeoCoord value = new GeoCoord(0.0, 0.0);
        // Needs exactly two comma-separated numbers, e.g. "12.5,-3.25" gives GeoCoord(12.5,
        // -3.25); a single value, extra commas or a parse failure leave (0.0, 0.0).
        if (coordinates.length == 2) {
            try {
                value = new GeoCoord(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
            } catch (Exception e) {
                AutomaticErrorReporting.reportError(e);
            }
        }

        mLocation = value;
    }

    @Nullable
    public ArrayList<Result> getRealTimeResults() {
        return mSubmission != null ? mSubmission.getRapidFireResults() : null;
    }

    @Nullable
    public Result getResults() {
        return mSubmission != null ? mSubmission.getResult() : null;
    }

    public long getTimeOfReading_mSec() {
        return mTimeOfReading;
    }

    @Nullable
    public String getLocationDescription() {
        return mLocationDescription;
    }

    public boolean isCalibrated() {
        return mIsCalibrated;
    }

    public int getCameraIndex() {
        return mCameraIndex;
    }

    public boolean isFrontFacing() {
        return mIsFrontFacing;
    }

    public ReadingType getReadingType() {
        return mReadingType;
    }

    @NonNull
    public GeoCoord getLocation() {
        return mLocation;
    }

    @NonNull
    public Submission getSubmission() {
        return mSubmission;
    }

    public int getImageId() {
        // Uses the stored result_msv_hr column, not the Submission's Result.
        return getImageId(mResult_mSvHr);
    }

    /**
     * The level drawable for a dose rate in mSv/h, shared with {@link RecordLabel}.
     */
    static int getImageId(float result_mSvHr) {
        // Levels 1 to 5 from Utilities.getLevel pick results_1 to results_5; any other level,
        // including 0, keeps results_0.
        int drawable_id = R.drawable.results_0;
        switch (Utilities.getLevel(result_mSvHr)) {
            case 1: {
                drawable_id = R.drawable.results_1;
                break;
            }
            case 2: {
                drawable_id = R.drawable.results_2;
                break;
            }
            case 3: {
                drawable_id = R.drawable.results_3;
                break;
            }
            case 4: {
                drawable_id = R.drawable.results_4;
                break;
            }
            case 5: {
                drawable_id = R.drawable.results_5;
                break;
            }
        }
        return drawable_id;
    }
}
