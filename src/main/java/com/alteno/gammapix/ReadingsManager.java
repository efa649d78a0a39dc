/*
 * Every add method funnels into addSubmission, which captures one timestamp, builds a Submission
 * from the request, location and sensor listeners, and inserts a row. The row's plain columns
 * (success flag, mSv/h mode, type, camera) serve the lists, while the encrypted Submission JSON is
 * what gets sent. uploadFromDatabase later reads the rows still flagged not uploaded, decrypts
 * each with its stored time, joins their regenerated JSON into one array capped near 512 KB, posts
 * it, and only after a 200 reply flags those ids. uploadConsent and exchangeJsonWithServer reuse
 * the same blocking POST helper, postToServer.
 */
package com.alteno.gammapix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.alteno.gammapix.camera.CameraSettingsInfo;
import com.alteno.gammapix.location.LocationJsons;
import com.alteno.gammapix.location.LocationListener;
import com.alteno.gammapix.reading.ReadingRequest;
import com.alteno.magnesium.App;
import com.alteno.magnesium.Consent;
import com.alteno.magnesium.Device;
import com.alteno.magnesium.Failure;
import com.alteno.magnesium.FailureMode;
import com.alteno.magnesium.Location;
import com.alteno.magnesium.ReadingControl;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Reference;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.Sensors;
import com.alteno.magnesium.Submission;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Stores readings, references and failures as rows of the records provider, and sends records
 * and consent to the upload server. Each row holds a Submission; its location, location
 * description and data columns are encrypted with Cryptor keyed on the row's time, as Record
 * decrypts them.
 */
public final class ReadingsManager {
    /**
     * One endpoint takes both record batches and consent.
     */
    private static final String UPLOAD_URL = AppConfig.UPLOAD_URL + "/" + AppConfig.UPLOAD_PATH;
    /**
     * Used for both the connect and the read timeout, so a post can wait up to 15 s for each.
     */
    private static final int TIMEOUT_MSEC = 15000;
    /**
     * As legacy RecordsDatabase.getRecordsForUploading: records are added to one upload until it
     * reaches 512 KB.
     */
    private static final int MAX_UPLOAD_CHARS = 524288;
    /**
     * Rows marked uploaded per update, below SQLite's limit of 999 parameters.
     */
    private static final int MAX_IDS_PER_UPDATE = 500;
    /**
     * Camera id stored when the request carries no camera info; parsed later to -1 for the camera
     * index column.
     */
    private static final String SIMULATED_CAMERA_ID = "-1";
    /**
     * Platform name passed into every App description.
     */
    private static final String PLATFORM = "Android";
    /**
     * The sensor name that Submission's version-7 parser assumes for the app's dose-rate sensor.
     */
    private static final String DOSE_RATE_SENSOR = "GammaPix App";

    /**
     * Keys of the choices object built in uploadConsent, each mapped to one boolean setting.
     */
    private static final String CONSENT_PERSONALIZED_ADS = "personalizedAds";
    private static final String CONSENT_AUTOMATIC_BUG_REPORTING = "automaticBugReporting";
    private static final String CONSENT_SHARE_DATA = "shareData";
    private static final String CONSENT_EULA = "eula";

    /**
     * Not instantiable: all members are static.
     */
    private ReadingsManager() {
    }

    /**
     * Stores a finished reading. The rapid-fire results are kept only for rapid-fire readings,
     * because the list is renewed only for those.
     *
     * @return The row's _id, negative if it was not stored
     */
    public static long addRecord(@NonNull Context context, @NonNull Result result,
                                 @Nullable ArrayList<Result> rapidFireResults,
                                 @Nullable ReadingRequest request,
                                 @Nullable LocationListener locationListener,
                                 @Nullable SensorsListener sensorsListener, boolean calibrated) {
        // With no request the type stays null, and null matches neither rapid-fire constant, so
        // the list is dropped.
        ReadingType type = (request != null) ? request.getReadingType() : null;
        ArrayList<Result> rapidFire = null;
        // For example, a single-stage reading passed a leftover rapid-fire list stores null, while
        // a RAPID_FIRE reading keeps a copy.
        if (rapidFireResults != null &&
                (type == ReadingType.RAPID_FIRE || type == ReadingType.WAKE_AND_TAKE_RAPID_FIRE)) {
            // Copied, so the Submission does not follow later changes the caller makes to its own
            // list.
            rapidFire = new ArrayList<>(rapidFireResults);
        }

        // A result row carries no failure and no reference, so it counts as successful.
        return addSubmission(context, result, rapidFire, null, null, request,
                locationListener, sensorsListener, calibrated);
    }

    /**
     * Without a result the row is stored unsuccessful, with result_msv_hr -1 and calibrated false;
     * the new row id is discarded.
     */
    public static void addReference(@NonNull Context context, @NonNull Reference reference,
                                    @Nullable ReadingRequest request,
                                    @Nullable LocationListener locationListener,
                                    @Nullable SensorsListener sensorsListener) {
        addSubmission(context, null, null, null, reference, request,
                locationListener, sensorsListener, false);
    }

    /**
     * As with a reference: unsuccessful, -1 result, uncalibrated, id discarded.
     */
    public static void addFailure(@NonNull Context context, @NonNull Failure failure,
                                  @Nullable ReadingRequest request,
                                  @Nullable LocationListener locationListener,
                                  @Nullable SensorsListener sensorsListener) {
        addSubmission(context, null, null, failure, null, request,
                locationListener, sensorsListener, false);
    }

    /**
     * Stores a failure that happened before any reading ran; the caller uploads it.
     */
    public static void sendFailureResults(@NonNull Context context, @NonNull FailureMode mode,
                                          @Nullable String debugInfo,
                                          @Nullable ReadingRequest request) {
        // No listeners are passed, so the row's location and location description encrypt empty
        // strings and the Submission has no sensors.
        addFailure(context, new Failure(mode, debugInfo, null), request, null, null);
    }

    /**
     * Sends the rows not yet uploaded as a JSON array of their submissions and marks them
     * uploaded once the server has taken them. Nothing is sent while the user does not share
     * data. Blocking: call it off the UI thread.
     */
    public static void uploadFromDatabase(@NonNull Context context) {
        // Checked before the query, so no row is decrypted or marked while sharing is off.
        if (!Settings.isSharingData(context)) {
            Utilities.LogDetailed("ReadingsManager", "uploadFromDatabase", "not sharing data");
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        // One Cryptor serves the whole batch; each row supplies its own time to decrypt.
        Cryptor cryptor = new Cryptor(context, AppConfig.ENCRYPTION_STRATEGY);
        StringBuilder builder = new StringBuilder();
        // Ids are kept as strings because markUploaded passes them as selection arguments.
        List<String> pendingIds = new ArrayList<>();

        // Oldest rows first, so when the size cap cuts a batch the newest rows wait for the next
        // upload.
        Cursor cursor = resolver.query(RecordsProviderContract.CONTENT_URI,
                new String[]{RecordsProviderContract._ID, RecordsProviderContract.COLUMN_NAME_TIME,
                        RecordsProviderContract.COLUMN_NAME_DATA},
                RecordsProviderContract.COLUMN_NAME_UPLOADED + "=?", new String[]{"0"},
                RecordsProviderContract._ID + " ASC");
        // The provider may return no cursor; then there is nothing to send.
        if (cursor == null) {
            return;
        }
        try {
            int idColumn = cursor.getColumnIndex(RecordsProviderContract._ID);
            int timeColumn = cursor.getColumnIndex(RecordsProviderContract.COLUMN_NAME_TIME);
            int dataColumn = cursor.getColumnIndex(RecordsProviderContract.COLUMN_NAME_DATA);
            // The size is checked before each row is appended, so the last row can push the batch
            // past the cap: at 524000 chars a 2000-char submission still goes in, giving 526001,
            // and the loop then stops.
            while (cursor.moveToNext() && builder.length() < MAX_UPLOAD_CHARS) {
                // a row that does not decrypt is reported and left out
                try {
                    // Must use the same time that addSubmission passed to encrypt, or the derived
                    // IV differs and decryption fails.
                    String data = cryptor.decrypt(cursor.getString(dataColumn), cursor.getLong(timeColumn));
                    // A row that decrypts to null is skipped and stays unmarked, so every later
                    // upload tries it again.
                    if (data != null) {
                        // The stored JSON is parsed and regenerated, so what is sent is the
                        // current generate output, not the stored text.
                        String submission = new Submission(data).generate();
                        // The first element opens the array and later ones are preceded by a
                        // comma: three rows become "[a,b,c]" once the closing bracket is added.
                        builder.append(builder.length() == 0 ? "[" : ",");
                        builder.append(submission);
                        // The id is added only after its submission is in the batch, so
                        // markUploaded flags exactly what was sent.
                        pendingIds.add(Long.toString(cursor.getLong(idColumn)));
                    }
                } catch (Exception e) {
                    // The failing row is reported and left unmarked; the loop moves on to the next
                    // row.
                    AutomaticErrorReporting.reportError(e);
                }
            }
        } finally {
            // Closed before any network work, so the cursor is not held during the post.
            cursor.close();
        }

        // Without any decrypted row nothing is posted, so a lone "]" is never sent.
        if (pendingIds.isEmpty()) {
            return;
        }
        builder.append("]");

        try {
            // Wraps the JSON array into the form parameters that postToServer encodes.
            List<Pair<String, String>> parameters = Utilities.packagePayload(context, builder.toString());
            // A non-null reply means HTTP 200; any other outcome leaves the rows unmarked so the
            // next call resends them.
            if (postToServer(UPLOAD_URL, parameters) != null) {
                markUploaded(resolver, pendingIds);

                // Runs after marking, so failure rows of this batch are deleted along with earlier
                // uploaded failures.
                if (AppConfig.CLEAN_FAILURES_ON_UPLOAD) {
                    resolver.delete(RecordsProviderContract.CONTENT_URI,
                            RecordsProviderContract.COLUMN_NAME_SUCCESSFUL + "=? AND " +
                                    RecordsProviderContract.COLUMN_NAME_UPLOADED + "=?",
                            new String[]{"0", "1"});
                }
            }
        } catch (Exception e) {
            // Any exception thrown before markUploaded leaves every row of the batch unmarked.
            AutomaticErrorReporting.reportError(e);
        }
    }

    /**
     * Sends the user's current consent choices under the stored consent uid, creating the uid on
     * first use. Blocking: call it off the UI thread.
     */
    public static void uploadConsent(@NonNull Context context) {
        try {
            // A consent uid is generated only when none is stored, then read back so this and
            // later posts share it.
            String uid = Settings.getConsentUid(context);
            if (TextUtils.isEmpty(uid)) {
                Settings.generateConsentUid(context);
                uid = Settings.getConsentUid(context);
            }

            // Four booleans reflecting the settings at the moment of sending.
            JSONObject choices = new JSONObject();
            choices.put(CONSENT_PERSONALIZED_ADS, Settings.isUsingPersonalizedAds(context));
            choices.put(CONSENT_AUTOMATIC_BUG_REPORTING, Settings.isBugReportingEnabled(context));
            choices.put(CONSENT_SHARE_DATA, Settings.isSharingData(context));
            choices.put(CONSENT_EULA, Settings.hasAcceptedEula(context));

            // One instant is used for both DateTime arguments.
            DateTime now = new DateTime();
            // No camera applies to consent, so the device carries a null camera id.
            Consent consent = new Consent(getApp(), getDevice(context, null), now, now, choices, uid);

            // The reply is ignored: a failed post is only logged inside postToServer, and nothing
            // here retries it.
            postToServer(UPLOAD_URL, Utilities.packagePayload(context, consent.generate()));
        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
        }
    }

    /**
     * Posts parameters already packed by Utilities.packagePayload and reads the reply as a JSON
     * object. Blocking: call it off the UI thread.
     *
     * @return The reply, or null if the post failed or the reply is not a JSON object
     */
    @Nullable
    public static JSONObject exchangeJsonWithServer(@NonNull Context context, @NonNull String url,
                                                    @NonNull List<Pair<String, String>> parameters) {
        // A failed post and a non-200 status both arrive here as null.
        String reply = postToServer(url, parameters);
        if (reply == null) {
            return null;
        }
        try {
            // A reply that is a JSON array or not JSON at all throws here and becomes null.
            return new JSONObject(reply);
        } catch (Exception e) {
            Utilities.LogException("exchangeJsonWithServer", e);
            return null;
        }
    }

    /**
     * A form POST as the rest of the app sends it: 15 s timeouts, fixed-length UTF-8 body.
     *
     * @return The body of a 200 reply, or null for any other status or an error
     */
    @Nullable
    private static String postToServer(@NonNull String urlString,
                                       @NonNull List<Pair<String, String>> parameters) {
        // Declared outside the try so the finally block can disconnect on every path.
        HttpURLConnection urlConnection = null;
        try {
            // The parameters become one form-encoded string.
            String data = Utilities.getPostDataString(parameters);
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(TIMEOUT_MSEC);
            urlConnection.setConnectTimeout(TIMEOUT_MSEC);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            // The declared length is the UTF-8 byte count, not the char count: a "°" is one char
            // but two bytes, and a mismatch makes the stream fail.
            urlConnection.setFixedLengthStreamingMode(data.getBytes("UTF-8").length);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(data);
            writer.flush();
            // Closing the writer flushes the last bytes, which the fixed length requires before
            // the response is read.
            writer.close();
            os.close();

            // Any status but 200 counts as failure, so callers cannot tell a server rejection from
            // a network error.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Utilities.LogDetailed("ReadingsManager", "postToServer", "response code not ok");
                return null;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            try {
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine strips line endings, and each line gets "\n" back, so the reply ends
                // with a newline even if the server's did not.
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                return sb.toString();
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // Any exception, from URL parsing to a timeout, is logged and turned into null.
            Utilities.LogException("postToServer", e);
            return null;
        } finally {
            // Runs after both the return of the body and the null returns.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Flags the given rows as uploaded in chunks so each IN list stays within MAX_IDS_PER_UPDATE
     * parameters.
     */
    private static void markUploaded(@NonNull ContentResolver resolver, @NonNull List<String> ids) {
        ContentValues values = new ContentValues();
        values.put(RecordsProviderContract.COLUMN_NAME_UPLOADED, true);

        // For 1200 ids the chunks are 0–499, 500–999 and 1000–1199, that is 500, 500 and 200 ids.
        for (int start = 0; start < ids.size(); start += MAX_IDS_PER_UPDATE) {
            List<String> chunk = ids.subList(start, Math.min(ids.size(), start + MAX_IDS_PER_UPDATE));
            // One "?" per id in the chunk, so the placeholders match the arguments: three ids give
            // "?,?,?".
            String placeholders = TextUtils.join(",", Collections.nCopies(chunk.size(), "?"));
            resolver.update(RecordsProviderContract.CONTENT_URI, values,
                    RecordsProviderContract._ID + " IN (" + placeholders + ")",
                    chunk.toArray(new String[0]));
        }
    }

    /**
     * Builds the Submission and inserts its row. A row is successful when it has a result and no
     * failure; rows without a result keep result_msv_hr at -1, so the lists never show them.
     */
    private static long addSubmission(@NonNull Context context, @Nullable Result result,
                                      @Nullable ArrayList<Result> rapidFireResults,
                                      @Nullable Failure failure, @Nullable Reference reference,
                                      @Nullable ReadingRequest request,
                                      @Nullable LocationListener locationListener,
                                      @Nullable SensorsListener sensorsListener,
                                      boolean calibrated) {
        // Stays -1 when the insert returns no uri or anything throws.
        long id = -1;

        try {
            // One time serves as the row time, the Submission time and the Cryptor input for all
            // three encrypted columns, which uploadFromDatabase and Record rely on to decrypt.
            long time = System.currentTimeMillis();

            CameraSettingsInfo cameraInfo = (request != null) ? request.getCameraInfo() : null;
            // Without camera info the row uses "-1" and is not front facing.
            String cameraId = (cameraInfo != null) ? Integer.toString(cameraInfo.getCameraId()) : SIMULATED_CAMERA_ID;
            boolean frontFacing = (cameraInfo != null) && cameraInfo.isFrontFacing();

            // Built even with a null listener; the locations it returns may then be null, which
            // the code below handles.
            LocationJsons locationJsons = new LocationJsons(locationListener);
            Location location = locationJsons.getLocation();
            Location locationDegraded = locationJsons.getDegradedLocation();

            // UNKNOWN is stored when there is no request or the request has no type.
            ReadingType type = ReadingType.UNKNOWN;
            ReadingControl readingControl = null;
            if (request != null) {
                if (request.getReadingType() != null) {
                    type = request.getReadingType();
                }
                // Reading control is sent only when there is a request to describe it.
                readingControl = new ReadingControl(type, request.getSingleStageSecs(),
                        request.isUsingLongThirdStage(), request.getNumberOfRapidFireStages());
            }

            // This Submission is also what uploadFromDatabase parses and regenerates before
            // sending.
            Submission submission = new Submission(getApp(), getDevice(context, cameraId), result,
                    getSensors(sensorsListener, result), failure, location, locationDegraded,
                    new DateTime(time), (DateTime) null, reference, readingControl, rapidFireResults,
                    Submission.JSON_VERSION, Integer.MIN_VALUE, null);

            // A reference or failure row, or a result that also has a failure, is unsuccessful,
            // and CLEAN_FAILURES_ON_UPLOAD can delete it once it is uploaded.
            boolean successful = (result != null) && (failure == null);
            // an unset (NaN) mode would be stored as NULL, which the column refuses
            double resultMsvHr = (result != null && !Double.isNaN(result.getRadiationMode())) ?
                    result.getRadiationMode() : -1.0;
            // Empty text when nothing was presented.
            String resultPresented = (result != null && result.getResultPresented() != null) ?
                    result.getResultPresented().toString() : "";

            // as legacy DatabaseUpgrade: the degraded coordinates, as "lat,lon"
            String coordinates = "";
            // Commas are replaced before parsing because the pair itself is comma separated:
            // "38,8975" and "-77,0367" give "38.8975,-77.0367".
            if (locationDegraded != null) {
                double latitude = Double.parseDouble(locationDegraded.getLatitude().replaceAll(",", "."));
                double longitude = Double.parseDouble(locationDegraded.getLongitude().replaceAll(",", "."));
                coordinates = Double.toString(latitude) + "," + Double.toString(longitude);
            }

            Cryptor cryptor = new Cryptor(context, AppConfig.ENCRYPTION_STRATEGY);

            ContentValues values = new ContentValues();
            values.put(RecordsProviderContract.COLUMN_NAME_TIME, time);
            values.put(RecordsProviderContract.COLUMN_NAME_UPLOADED, false);
            values.put(RecordsProviderContract.COLUMN_NAME_SUCCESSFUL, successful);
            values.put(RecordsProviderContract.COLUMN_NAME_RESULT_MSVPHR, resultMsvHr);
            values.put(RecordsProviderContract.COLUMN_NAME_RESULT_PRESENTED, resultPresented);
            // Encrypted even when empty, so the column holds cipher text for every row.
            values.put(RecordsProviderContract.COLUMN_NAME_LOCATION, cryptor.encrypt(coordinates, time));
            values.put(RecordsProviderContract.COLUMN_NAME_LOCATION_DESCRIPTION,
                    cryptor.encrypt(describe(location), time));
            values.put(RecordsProviderContract.COLUMN_NAME_CALIBRATED, calibrated);
            // The simulated "-1" is stored as -1.
            values.put(RecordsProviderContract.COLUMN_NAME_CAMERA_INDEX, Integer.parseInt(cameraId));
            values.put(RecordsProviderContract.COLUMN_NAME_FRONT_FACING, frontFacing);
            values.put(RecordsProviderContract.COLUMN_NAME_TYPE, type.toID());
            // The full Submission JSON is encrypted with the same time as the other columns.
            values.put(RecordsProviderContract.COLUMN_NAME_DATA, cryptor.encrypt(submission.generate(), time));

            // The provider returns the new row's uri, and its last segment is the _id returned to
            // addRecord.
            Uri uri = context.getContentResolver().insert(RecordsProviderContract.CONTENT_URI, values);
            if (uri != null) {
                id = Long.parseLong(uri.getLastPathSegment());
            }
        } catch (Exception e) {
            // Any failure is reported and the row may be missing; the caller sees -1.
            AutomaticErrorReporting.reportError(e);
        }

        return id;
    }

    @NonNull
    private static App getApp() {
        // Describes the running build and OS version.
        return new App(BuildConfig.BY, BuildConfig.DATE, BuildConfig.VERSION_CODE,
                BuildConfig.VERSION_NAME, BuildConfig.APPLICATION_ID, Build.VERSION.RELEASE, PLATFORM);
    }

    @NonNull
    private static Device getDevice(@NonNull Context context, @Nullable String cameraId) {
        // Manufacturer and model come from AppConfig; the device id and the camera id identify the
        // source.
        return new Device(AppConfig.MANUFACTURER, AppConfig.MODEL, Utilities.getDeviceId(context), cameraId);
    }

    /**
     * The environment readings of the listener, with the result as the dose-rate sensor. Null
     * without a listener.
     */
    @Nullable
    private static Sensors getSensors(@Nullable SensorsListener listener, @Nullable Result result) {
        // Without a listener the Submission has no sensors at all, not even the dose-rate sensor.
        if (listener == null) {
            return null;
        }
        // Values the listener does not supply are passed as NaN, null or Long.MIN_VALUE; the
        // dose-rate sensor comes from the result, if there is one.
        return new Sensors(null, Double.NaN, Double.NaN,
                listener.getPressureMillibars(), listener.getAmbientTemperatureCelsius(),
                listener.getHumidityPercent(), listener.getLightIx(),
                listener.getAccelerometerMetersPerSecondSquared(),
                listener.getGravityMetersPerSecondSquared(),
                listener.getMagneticFieldMicroTeslas(), listener.getOrientation(),
                listener.getProximityCentimeters(), Long.MIN_VALUE,
                Double.NaN, Double.NaN, null, Double.NaN,
                (result != null) ? result.getDoseRateSensor(DOSE_RATE_SENSOR) : null);
    }

    /**
     * Degrees and minutes, one line each, e.g. "N 38°53.850'\nW 77°02.200'"; empty without a
     * location.
     */
    @NonNull
    private static String describe(@Nullable Location location) {
        // Missing coordinates give an empty description rather than an exception.
        if (location == null || location.getLatitude() == null || location.getLongitude() == null) {
            return "";
        }
        // Decimal commas become points so parseDouble accepts values written with a comma.
        double latitude = Double.parseDouble(location.getLatitude().replaceAll(",", "."));
        double longitude = Double.parseDouble(location.getLongitude().replaceAll(",", "."));
        // The sign picks the hemisphere, and the helper formats the absolute value.
        return describe(latitude, latitude < 0 ? "S" : "N") + "\n" +
                describe(longitude, longitude < 0 ? "W" : "E");
    }

    @NonNull
    private static String describe(double degrees, @NonNull String hemisphere) {
        // For -77.036667: absolute 77.036667, whole 77, minutes 0.036667 × 60 = 2.2, giving "W
        // 77°02.200'".
        double absolute = Math.abs(degrees);
        int whole = (int) absolute;
        double minutes = (absolute - whole) * 60.0;
        // %06.3f pads the minutes to six characters, so 2.2 prints as "02.200"; Locale.US keeps
        // the decimal point whatever the device locale.
        return String.format(Locale.US, "%s %d\u00B0%06.3f'", hemisphere, whole, minutes);
    }
}
