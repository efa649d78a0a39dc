/*
 * Stores readings in records.db, one row per Submission, with the location, description and full
 * submission JSON encrypted by AES128. addRecord turns a Submission into column values that insert
 * binds. getRecordsForUploading builds a JSON array of rows not yet uploaded and keeps their ids
 * in mPendingUpload, which markReadingsAsUploaded then flags and clears, so those two must be
 * called in that order. RecordsDatabaseHelper is a process-wide singleton whose connection every
 * instance shares. Instance methods are synchronized on the RecordsDatabase object, and mLock also
 * guards the pending-id list.
 */
package com.alteno.gammapix.legacy;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.Utilities;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Submission;

import java.util.ArrayList;

public class RecordsDatabase {
    public static final String DATABASE_NAME = "records.db";

    /**
     * Column names of the records table; DatabaseUpgrade uses these same keys in the ContentValues
     * it inserts through the records provider.
     */
    public static final String KEY_ID = "_id";

    public static final String KEY_TIME = "time";

    public static final String KEY_UPLOADED = "uploaded";

    public static final String KEY_SUCCESSFUL = "successful";

    public static final String KEY_RESULT_MSVPHR = "result_msv_hr";

    public static final String KEY_RESULT_PRESENTED = "result_presented";

    public static final String KEY_LOCATION = "location";

    public static final String KEY_LOCATION_DESCRIPTION = "location_description";

    public static final String KEY_CALIBRATED = "calibrated";

    public static final String KEY_CAMERA_INDEX = "camera_index";

    public static final String KEY_FRONT_FACING = "front_facing";

    public static final String KEY_DATA = "data";

    public static final String KEY_TYPE = "reading_type";

    private static final String COMMA_SEP = ",";

    private static final String RECORDS_TABLE_NAME = "records";

    /**
     * IF NOT EXISTS lets onCreate run again safely after removeAllReadings or onUpgrade drops the
     * table.
     */
    private static final String SQL_RECORDS_TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " +
            RECORDS_TABLE_NAME + "(" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_TIME + " INTEGER not null default 0, " +
            KEY_UPLOADED + " BOOLEAN not null default 0, " +
            KEY_SUCCESSFUL + " BOOLEAN not null default 1, " +
            KEY_RESULT_MSVPHR + " REAL not null default -1.0, " +
            KEY_RESULT_PRESENTED + " TEXT not null, " +
            KEY_LOCATION + " TEXT not null, " +
            KEY_LOCATION_DESCRIPTION + " TEXT not null, " +
            KEY_CALIBRATED + " BOOLEAN not null default 0, " +
            KEY_CAMERA_INDEX + " INTEGER not null default 0, " +
            KEY_FRONT_FACING + " BOOLEAN not null default 0, " +
            KEY_TYPE + " INTEGER not null default 0, " +
            KEY_DATA + " TEXT not null);";

    private static final String SQL_RECORDS_TABLE_DELETE =
            "DROP TABLE IF EXISTS " + RECORDS_TABLE_NAME;

    /**
     * Twelve placeholders, whose order must match the args array built in insert.
     */
    private static final String SQL_RECORDS_TABLE_INSERT =
            "INSERT INTO " + RECORDS_TABLE_NAME +
                    "(" +
                    KEY_TIME + COMMA_SEP +
                    KEY_UPLOADED + COMMA_SEP +
                    KEY_SUCCESSFUL + COMMA_SEP +
                    KEY_RESULT_MSVPHR + COMMA_SEP +
                    KEY_RESULT_PRESENTED + COMMA_SEP +
                    KEY_LOCATION + COMMA_SEP +
                    KEY_LOCATION_DESCRIPTION + COMMA_SEP +
                    KEY_CALIBRATED + COMMA_SEP +
                    KEY_CAMERA_INDEX + COMMA_SEP +
                    KEY_FRONT_FACING + COMMA_SEP +
                    KEY_TYPE + COMMA_SEP +
                    KEY_DATA +
                    ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?);";

    /**
     * Rows still to upload: selected by getRecordsForUploading and flagged by
     * markReadingsAsUploaded.
     */
    private static final String SQL_RECORDS_TABLE_NOT_UPLOADED =
            "SELECT * FROM " + RECORDS_TABLE_NAME + " WHERE "+KEY_UPLOADED+"=" + 0;

    /**
     * Newest first, since _id is AUTOINCREMENT.
     */
    private static final String SQL_RECORDS_TABLE_SUCCESSFUL =
            "SELECT * FROM " + RECORDS_TABLE_NAME + " WHERE "+KEY_SUCCESSFUL+"=" + 1 + " ORDER BY "+KEY_ID+" DESC";

    /**
     * The row id is appended directly to these prefixes; callers pass only int or long ids.
     */
    private static final String SQL_RECORDS_TABLE_SET_UPLOADED =
            "UPDATE " + RECORDS_TABLE_NAME + " set "+KEY_UPLOADED+"=" + 1 + " WHERE " + KEY_ID + "=";

    private static final String SQL_RECORDS_TABLE_GET_BY_ID =
            "SELECT * FROM " + RECORDS_TABLE_NAME + " WHERE " + KEY_ID + "=";

    private static final String SQL_RECORDS_TABLE_GET_BY_TIME =
        "SELECT * FROM " + RECORDS_TABLE_NAME + " WHERE " + KEY_TIME + "=";

    private static final String SQL_RECORDS_TABLE_DELETE_BY_ID =
            "DELETE FROM " + RECORDS_TABLE_NAME + " WHERE " + KEY_ID + "=";

    /**
     * Failed readings are removed only once they are marked uploaded.
     */
    private static final String SQL_RECORDS_TABLE_DELETE_FAILURES =
            "DELETE FROM " + RECORDS_TABLE_NAME + " where "+KEY_SUCCESSFUL+"=0 AND " + KEY_UPLOADED +"=1";

    /**
     * Guards mPendingUpload between building the upload batch and marking it.
     */
    private final Object mLock = new Object();
    /**
     * Null until getRecordsForUploading first runs, so markReadingsAsUploaded must not be called
     * before it.
     */
    @Nullable
    private ArrayList<Integer> mPendingUpload = null;
    private SQLiteDatabase mDatabase;

    public RecordsDatabase(@NonNull Context context) {
        mDatabase = RecordsDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Closes the shared helper, and with it the connection every instance holds. Of the instance
     * methods, only getCursorForSuccessfulReadings reopens it.
     */
    public void close(@NonNull Context context) {
        SQLiteOpenHelper helper = RecordsDatabaseHelper.getInstance(context);
        helper.close();
    }

    /**
     * Returns the reading time in milliseconds when the row is written, or -1 for a null
     * submission or any failure. A reading is successful when it has no failure. Without a result,
     * the dose defaults to NaN and the presented text to "".
     */
    synchronized public long addRecord(@Nullable Submission submission, String location, String locationDescription,
                                       boolean frontFacing, boolean calibrated, boolean uploaded)
    {
        long rowID = -1;

        try {
            if (submission != null) {
                ReadingType type = ReadingType.UNKNOWN;
                if (submission.getReadingControl() != null) {
                    type = submission.getReadingControl().getReadingType();
                }

                boolean successful = (submission.getFailure() == null) ? true:false;
                double resultMsvHr = Double.NaN;
                String resultPresented = "";
                if (submission.getResult() != null) {
                    resultMsvHr = submission.getResult().getRadiationMode();
                    resultPresented = submission.getResult().getResultPresented().toString();
                }
                int cameraIndex = -1;
                if (submission.getDevice() != null) {
                    try {
                        cameraIndex = Integer.parseInt(submission.getDevice().getCameraId());
                    } catch (Exception e) {
                        AutomaticErrorReporting.reportError(e);
                    }
                }

                // Location, description and the generated submission JSON are each stored as
                // AES128 Base64; a null location or description becomes "".
                rowID = this.insert(
                        submission.getTimeOfReading().getMillis(),
                        uploaded,
                        successful,
                        resultMsvHr,
                        resultPresented,
                        AES128.Encrypt(location),
                        AES128.Encrypt(locationDescription),
                        calibrated,
                        cameraIndex,
                        frontFacing,
                        type.toID(),
                        AES128.Encrypt(submission.generate())
                );

            }  else {
                AutomaticErrorReporting.reportError(new Exception("addReading null submission"));
                Utilities.Log("addReading null submission");
            }
        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
        }

        return rowID;
    }

    /**
     * Returns the time passed in, not the SQLite row id, or -1 when the database is null or the
     * insert throws SQLException.
     */
    synchronized private long insert(long time,
                                    boolean uploaded,
                                    boolean successful,
                                    double resultMsvHr,
                                    String resultPresented,
                                    String location,
                                    String locationDescription,
                                    boolean calibrated,
                                    int cameraIndex,
                                    boolean frontFacing,
                                    int type,
                                    String data)
    {
        long rowID = -1;

        // all values are bound as text, as they were written as quoted literals
        Object[] args = new Object[] {
                String.valueOf(time),
                uploaded ? "1" : "0",
                successful ? "1" : "0",
                String.valueOf(resultMsvHr),
                String.valueOf(resultPresented),
                String.valueOf(location),
                String.valueOf(locationDescription),
                calibrated ? "1" : "0",
                String.valueOf(cameraIndex),
                frontFacing ? "1" : "0",
                String.valueOf(type),
                String.valueOf(data)
        };

        try {
            if (mDatabase != null) {
                // execSQL with bind arguments fills the twelve placeholders in order.
                mDatabase.execSQL(SQL_RECORDS_TABLE_INSERT, args);
                rowID = time;
                Utilities.Log("added reading to database table");
            } else {
                AutomaticErrorReporting.reportError(new Exception("error null database"));
                Utilities.Log("database null, not created");
            }
        } catch (SQLException ex) {
            AutomaticErrorReporting.reportError(ex);
            Utilities.Log("insert exception " + ex.getMessage());
        }

        return rowID;
    }

    /**
     * If the connection is null or closed, it is reopened from the shared helper before querying.
     * The caller must close the returned cursor.
     */
    @Nullable
    synchronized public Cursor getCursorForSuccessfulReadings(@NonNull Context context) {
        Cursor result;

        if (mDatabase != null && mDatabase.isOpen()) {
            result = mDatabase.rawQuery(SQL_RECORDS_TABLE_SUCCESSFUL, null);
        } else {
            Utilities.Log("getCursorForSuccessfulReadings fallback");
            mDatabase = RecordsDatabaseHelper.getInstance(context).getWritableDatabase();
            result = mDatabase.rawQuery(SQL_RECORDS_TABLE_SUCCESSFUL, null);
        }

        return result;
    }

    /**
     * Returns null only when no connection exists; the caller closes the cursor.
     */
    @Nullable
    synchronized public Cursor getCursor(int id) {
        if (mDatabase != null) {
            String sql = SQL_RECORDS_TABLE_GET_BY_ID + id;
            return mDatabase.rawQuery(sql, null);
        }

        return null;
    }

    /**
     * Decrypts and regenerates each row with uploaded=0 into a JSON array, e.g. two rows give
     * "[{...},{...}]" and none gives "". The 512 KB limit is checked before a record is added, so
     * the last one can push past it. Rows that fail to decrypt or parse are reported, left out,
     * and stay not uploaded. Each call replaces the pending-id list, dropping ids from a previous
     * call.
     */
    @NonNull
    synchronized String getRecordsForUploading(Context context) {
        StringBuilder builder = new StringBuilder();

        Cursor data = mDatabase.rawQuery(SQL_RECORDS_TABLE_NOT_UPLOADED, null);

        synchronized (mLock) {
            mPendingUpload = new ArrayList<>();

            data.moveToFirst();
            // stop adding records once the upload reaches 512 KB
            while (!data.isAfterLast() && builder.length() < 524288) {

                try {
                    String submissionString = getSubmission(data);
                    // A null here means the stored data could not be decrypted, so that row is
                    // skipped.
                    if (submissionString != null) {
                        Submission submission = new Submission(submissionString);

                        if (builder.length() != 0) {
                            builder.append(COMMA_SEP);
                        } else {
                            builder.append("[");
                        }
                        builder.append(submission.generate());
                        // Only ids of records that made it into the JSON are queued to be marked
                        // uploaded.
                        mPendingUpload.add(data.getInt(data.getColumnIndex(KEY_ID)));
                    }
                } catch (Exception e) {
                    AutomaticErrorReporting.reportError(e);
                }

                data.moveToNext();
            }

            if (!data.isClosed())
                data.close();
        }

        if (builder.length() != 0) {
            builder.append("]");
        }

        return builder.toString();
    }

    /**
     * Decrypts the data column back to submission JSON; returns null if decryption fails.
     */
    synchronized private String getSubmission(@NonNull Cursor data) {
        int dataColumn = data.getColumnIndex(RecordsDatabase.KEY_DATA);
        return AES128.Decrypt(data.getString(dataColumn));
    }

    /**
     * Drops the records table, losing all rows, and recreates it empty through the helper's
     * onCreate on the same connection.
     */
    synchronized public void removeAllReadings(@NonNull Context context) {
        if(mDatabase != null) {
            mDatabase.execSQL(SQL_RECORDS_TABLE_DELETE);
        }

        // recreate table
        RecordsDatabaseHelper.getInstance(context).onCreate(mDatabase);
    }

    synchronized public void delete(long deleteRow) {
        if(mDatabase != null) {
            String sql = SQL_RECORDS_TABLE_DELETE_BY_ID + deleteRow;
            mDatabase.execSQL(sql);
        }
    }

    /**
     * Marks only the ids queued by the latest getRecordsForUploading. A failing update is reported
     * and the loop carries on, and the list is cleared afterwards either way.
     */
    synchronized public void markReadingsAsUploaded() {
        synchronized (mLock) {
            for (Integer id : mPendingUpload) {
                try {

                    Utilities.Log(" updating..." + id.toString());

                    String sql = SQL_RECORDS_TABLE_SET_UPLOADED + id.toString();
                    mDatabase.execSQL(sql);

                } catch (Exception e) {
                    e.printStackTrace();
                    AutomaticErrorReporting.reportError(e);
                }
            }

            mPendingUpload.clear();
        }
    }

    synchronized public void deleteFailures() {
        try {
            mDatabase.execSQL(SQL_RECORDS_TABLE_DELETE_FAILURES);
        }
        catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
        }
    }

    /**
     * Owns the single open helper for records.db.
     */
    public static class RecordsDatabaseHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;

        @Nullable
        static private RecordsDatabaseHelper sDatabaseHelper;

        /**
         * Lazily creates one helper per process from the application context, so it holds no
         * Activity. Synchronization stops two threads from creating two helpers.
         */
        @Nullable
        static synchronized public RecordsDatabaseHelper getInstance(@NonNull Context context) {
            if (sDatabaseHelper == null) {
                sDatabaseHelper = new RecordsDatabaseHelper(context.getApplicationContext());
            }
            return sDatabaseHelper;
        }

        public RecordsDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(@NonNull SQLiteDatabase db) {
            db.execSQL(SQL_RECORDS_TABLE_CREATE);
        }

        /**
         * Any version change drops the records table with all its rows and recreates it empty.
         */
        @Override
        public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
            Utilities.Log(" onUpgrade dropping database...");
            db.execSQL(SQL_RECORDS_TABLE_DELETE);
            onCreate(db);
        }
    }
}
