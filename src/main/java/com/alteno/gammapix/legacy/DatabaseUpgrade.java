/*
 * Moves readings from the older readings.db database into the records content provider and then
 * deletes that file. needsUpgrade only checks that the file exists. upgradeFromOld walks the rows
 * flagged successful: it decrypts each with AES128 to rebuild its Submission, re-encrypts
 * location, description and payload with Cryptor, and inserts through the content resolver. After
 * each row it reports progress to the listener. A failing row is reported and skipped, and the old
 * file is deleted after the loop whatever the outcome.
 */
package com.alteno.gammapix.legacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alteno.gammapix.AppConfig;
import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.Cryptor;
import com.alteno.gammapix.RecordsProviderContract;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Submission;

import java.io.File;

import org.json.JSONObject;

public class DatabaseUpgrade {
    /**
     * Name of the old database file, used for the existence check, opening and deletion.
     */
    private static final String DATABASE_NAME = "readings.db";

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_TABLE = "readings";

    /**
     * Columns of the old readings table. data holds an AES128 Base64 Submission, and listItemJson
     * holds JSON whose location field is an AES128-encrypted description.
     */
    public static final String COLUMN_DATA = "data";

    public static final String COLUMN_CALIBRATED = "calibrated";

    public static final String COLUMN_UPLOADED = "uploaded";

    public static final String COLUMN_TIMESTAMP = "timestamp";

    public static final String COLUMN_ID = "id";

    public static final String COLUMN_SUCCESSFUL = "successfulReading";

    public static final String COLUMN_LIST_ITEM_JSON = "listItemJson";

    public static final String COLUMN_CAMERA_INDEX = "cameraIndex";

    public static final String COLUMN_TYPE = "type";

    /**
     * Key in the listItemJson object that holds the encrypted location description.
     */
    private static final String LOCATION = "location";

    private static final String databasePath = "";

    /**
     * Receives the number of rows handled so far, counting from 1, and the total of successful
     * rows. It is called once per row, even for rows that failed or carried no result.
     */
    public interface DatabaseUpgradeListener {
        void onUpdateUpgradeStage(int current, int count);
    }

    /**
     * True only when a context is given and the old database file exists.
     */
    public static boolean needsUpgrade(@Nullable Context context) {
        boolean result = false;
        if (context != null) {
            File path = context.getDatabasePath(DATABASE_NAME);
            if (path != null) {
                result = path.exists();
            }
        }
        return result;
    }

    public static void upgradeFromOld(@NonNull Context context, @NonNull DatabaseUpgradeListener listener) {
        // Call this after needsUpgrade returns true, because the query below assumes the readings
        // table already exists.
        SQLiteDatabase oldDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        if (oldDatabase != null) {
            // Only rows with successfulReading=1 are migrated.
            Cursor cursor = oldDatabase.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE " + COLUMN_SUCCESSFUL + "=1", null);
            if (cursor != null) {
                int totalCount = cursor.getCount();
                // On an empty cursor moveToFirst leaves isAfterLast true, so the loop is skipped
                // and the listener is never called.
                cursor.moveToFirst();
                int index = 0;
                while (!cursor.isAfterLast()) {
                    // errors are reported, but the upgrade continues with the next reading
                    try {
                        // decrypt it
                        Submission submission = new Submission(AES128.Decrypt(cursor.getString(cursor.getColumnIndex(COLUMN_DATA))));

                        // get old list item json
                        String json = cursor.getString(cursor.getColumnIndex(COLUMN_LIST_ITEM_JSON));
                        String locationDescription = getLocationDescription(json);

                        int cameraIndex = -1;
                        boolean frontFacing = false;
                        if (submission.getDevice() != null) {
                            // Any camera id other than "0" counts as front facing. A numeric id
                            // such as "1" gives index 1; a non-numeric id leaves the index at -1.
                            frontFacing = !(submission.getDevice().getCameraId().equals("0"));
                            try {
                                cameraIndex = Integer.parseInt(submission.getDevice().getCameraId());
                            } catch (Exception e) {
                                AutomaticErrorReporting.reportError(e);
                            }
                        }

                        boolean calibrated = cursor.getInt(cursor.getColumnIndex(COLUMN_CALIBRATED)) > 0;
                        boolean uploaded = cursor.getInt(cursor.getColumnIndex(COLUMN_UPLOADED)) > 0;
                        // Commas are turned into dots so decimal-comma values parse, e.g. "51,5"
                        // becomes 51.5 and the location reads "51.5,-0.12". A missing degraded
                        // location throws, and the outer catch skips the row.
                        Double latitude = Double.parseDouble(submission.getLocationDegraded().getLatitude().replaceAll(",", "."));
                        Double longitude = Double.parseDouble(submission.getLocationDegraded().getLongitude().replaceAll(",", "."));
                        String location = Double.toString(latitude) + "," + Double.toString(longitude);
                        ReadingType readingType = ReadingType.UNKNOWN;
                        if (submission.getReadingControl() != null) {
                            readingType = submission.getReadingControl().getReadingType();
                        }
                        // readings without a result are not carried over
                        if (submission.getResult() != null) {
                            double resultMsvHr = submission.getResult().getRadiationMode();
                            String resultPresented = submission.getResult().getResultPresented().toString();

                            // written as ReadingsManager writes rows, so that Record can read them
                            long time = submission.getTimeOfReading().getMillis();
                            // Each encrypted field below is passed the reading time along with the
                            // value.
                            Cryptor cryptor = new Cryptor(context, AppConfig.ENCRYPTION_STRATEGY);
                            ContentValues values = new ContentValues();
                            values.put(RecordsDatabase.KEY_TIME, time);
                            values.put(RecordsDatabase.KEY_UPLOADED, uploaded);
                            values.put(RecordsDatabase.KEY_SUCCESSFUL, true);
                            values.put(RecordsDatabase.KEY_RESULT_MSVPHR, resultMsvHr);
                            values.put(RecordsDatabase.KEY_RESULT_PRESENTED, resultPresented);
                            values.put(RecordsDatabase.KEY_LOCATION, cryptor.encrypt(location, time));
                            values.put(RecordsDatabase.KEY_LOCATION_DESCRIPTION, cryptor.encrypt(locationDescription, time));
                            values.put(RecordsDatabase.KEY_CALIBRATED, calibrated);
                            values.put(RecordsDatabase.KEY_CAMERA_INDEX, cameraIndex);
                            values.put(RecordsDatabase.KEY_FRONT_FACING, frontFacing);
                            values.put(RecordsDatabase.KEY_TYPE, readingType.toID());
                            values.put(RecordsDatabase.KEY_DATA, cryptor.encrypt(submission.generate(), time));
                            // Rows go in through the provider URI rather than straight into
                            // RecordsDatabase, using the same column keys.
                            context.getContentResolver().insert(RecordsProviderContract.CONTENT_URI, values);
                        }
                    } catch (Exception e) {
                        AutomaticErrorReporting.reportError(e);
                    }
                    // The counter advances and the listener fires even when the row threw, so
                    // progress always reaches totalCount.
                    index++;
                    listener.onUpdateUpgradeStage(index, totalCount);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            oldDatabase.close();
        }
        // Runs even when rows failed or the database could not be opened, so failed rows are not
        // retried.
        context.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Returns "" for null or empty JSON, a missing location key (getString throws, which is
     * reported) or a failed decrypt. Decrypted text is reshaped: " N " and " S " get a line break
     * before the letter, and each ':' becomes a degree sign, e.g. "Park N 51:30" becomes "Park\nN
     * 51°30".
     */
    @NonNull
    private static String getLocationDescription(@Nullable String json) {
        String locationDescription = "";

        if (json != null && !json.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                locationDescription = jsonObject.getString(LOCATION);
                if (locationDescription != null && !locationDescription.isEmpty()) {
                    locationDescription = AES128.Decrypt(locationDescription);
                    if (locationDescription != null && !locationDescription.isEmpty()) {
                        locationDescription = locationDescription.replace(" N ", "\nN ");
                        locationDescription = locationDescription.replace(" S ", "\nS ");
                        locationDescription = locationDescription.replace(':', '\u00B0');
                    }
                }
            } catch (Exception e) {
                AutomaticErrorReporting.reportError(e);
            }
        }

        // AES128.Decrypt can return null when decryption fails, so the result is normalised to "".
        if (locationDescription == null) {
            locationDescription = "";
        }

        return locationDescription;
    }
}
