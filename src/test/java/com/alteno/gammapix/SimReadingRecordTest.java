/*
 * Runs whole readings through a directly started GammaPixSimService, with
 * TestSupport.RecordingModel registered as its model, and checks what reaches the records provider
 * and the server's uploads directory under target/server. measureAt is the shared path: start the
 * service, wait for REGISTERED, press the three-stage button, send a GPS fix once COUNTDOWN is
 * reached, then wait for the requested end state. Other tests stop and restart the server process,
 * derive orientation from simulated gravity and magnetic sensors, and look for the consent uid
 * among the uploads.
 */
package com.alteno.gammapix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.alteno.gammapix.state.Event;
import com.alteno.gammapix.state.State;
import com.alteno.magnesium.ResultPresented;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Sim readings through GammaPixSimService against the server stand-in that the build starts
 * (target/server).
 */
@RunWith(RobolectricTestRunner.class)
public class SimReadingRecordTest {

    /**
     * A path relative to the working directory, holding the server's pid file and its uploads
     * folder.
     */
    static final File SERVER_DIR = new File("target/server");

    private final Application mContext = RuntimeEnvironment.getApplication();
    private GammaPixService mService;
    /**
     * Shared by a whole test, so its state and event lists build up across every step that test
     * takes.
     */
    private final TestSupport.RecordingModel mModel = new TestSupport.RecordingModel();

    @Before
    public void setUp() {
        shadowOf(mContext).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putInt(Settings.KEY_COUNTDOWN_PREF, 0).commit();
        UIStateFactory.getInstance().activate();
    }

    @After
    public void tearDown() {
        UIStateFactory.getInstance().deactivate();
        // mService stays null in tests that never call measureAt, so there is nothing to
        // unregister.
        if (mService != null) {
            mService.unregisterModelCallback();
        }
    }

    @Test
    public void nearASourceTheReadingIsStoredAsAnAlarmAndUploaded() throws Exception {
        // Latitude 40 is expected to read as an alarm and latitude 41 as clear.
        long id = measureAt(40.0, -105.0, State.COMPLETE);

        Record record = readRecord(id);
        assertEquals(ResultPresented.ALARM, record.getResults().getResultPresented());
        assertEquals(40.0, record.getLocation().latitude, 0.01);
        assertEquals(-105.0, record.getLocation().longitude, 0.01);
        // The stored record carries camera index -1 for this sim reading.
        assertEquals(-1, record.getCameraIndex());

        // The submission JSON generated from the stored row must appear verbatim in some uploaded
        // file, and the row's uploaded flag must be set, within 30 seconds.
        String submission = record.getSubmission().generate();
        TestSupport.waitFor("upload", 30, () -> uploaded(id) && uploadsContain(submission));
    }

    @Test
    public void farFromEverySourceTheReadingIsClear() throws Exception {
        long id = measureAt(41.0, -105.0, State.COMPLETE);

        assertEquals(ResultPresented.CLEAR, readRecord(id).getResults().getResultPresented());
    }

    @Test
    public void withTheServerDownTheReadingEndsInANetworkErrorWithAFailureRow() throws Exception {
        // Kills the pid in server.pid, then loops until kill -0 fails, meaning the process is
        // gone, so the reading starts with the server truly down.
        Process kill = new ProcessBuilder("sh", "-c", "pid=$(cat " + SERVER_DIR + "/server.pid); kill $pid;"
                + " while kill -0 $pid 2>/dev/null; do sleep 0.1; done").start();
        assertEquals(0, kill.waitFor());
        try {
            measureAt(40.0, -105.0, State.MEASURE_ERROR);
            // States and events are appended in pairs, so the same index finds the event of the
            // first MEASURE_ERROR transition, which must be NETWORK_LICENSE_FAILED.
            assertEquals(Event.NETWORK_LICENSE_FAILED, mModel.events.get(mModel.states.indexOf(State.MEASURE_ERROR)));
            // The error's details, and back to the error.
            mService.triggerEvent(Event.MORE_BUTTON);
            TestSupport.waitFor("MEASURE_ERROR_MORE", 20, () -> mModel.last() == State.MEASURE_ERROR_MORE);
            mService.triggerEvent(Event.BACK_BUTTON);
            TestSupport.waitFor("MEASURE_ERROR again", 20, () -> mModel.last() == State.MEASURE_ERROR);

            // A row with successful = 0 and a recorded failure must appear; only the first such
            // row is examined.
            TestSupport.waitFor("failure row", 20, () -> {
                try (Cursor cursor = mContext.getContentResolver().query(RecordsProviderContract.CONTENT_URI,
                        Record.PROJECTION, RecordsProviderContract.COLUMN_NAME_SUCCESSFUL + "=?", new String[] {"0"}, null)) {
                    return cursor.moveToFirst() && new Record(mContext, cursor).getSubmission().getFailure() != null;
                }
            });
        } finally {
            // The restart sits in finally so later tests find the server running even when an
            // assertion failed; start.sh must exit with 0.
            Process start = new ProcessBuilder("sh", "stubs/server/start.sh", SERVER_DIR.getPath()).inheritIO().start();
            assertEquals(0, start.waitFor());
        }
    }

    @Test
    public void orientationRecordedWithAReadingIsAlongTheCameraAxis() {
        // Both sensors are added to the shadow manager before the listener is enabled, so they
        // exist by then.
        SensorManager manager = mContext.getSystemService(SensorManager.class);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(manager).addSensor(gravity);
        shadowOf(manager).addSensor(magnetic);
        SensorsListener listener = new SensorsListener();
        listener.enable(mContext);

        // Held upright, camera level: gravity along y, the field down (-y) and along the camera.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {0, 9.81f, 0}).build());
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {0, -40, -20}).build());

        // Element 1 of the orientation must be 0 within 0.5 for this upright pose.
        assertEquals(0.0, listener.getOrientation().get(1), 0.5);
        listener.close();
    }

    @Test
    public void consentReachesTheServer() throws Exception {
        // The uploads directory is checked once, with no waiting, straight after this call
        // returns.
        ReadingsManager.uploadConsent(mContext);

        String uid = Settings.getConsentUid(mContext);
        assertTrue(uploadsContain(uid));
    }

    long measureAt(double latitude, double longitude, State end) throws Exception {
        // buildService runs create and then onStartCommand (flags 0, start id 1) with this intent,
        // which carries UI_START_ID under SOURCE_INTENT_KEY.
        Intent intent = new Intent(mContext, BuildConfig.SERVICE_CLASS)
                .putExtra(GammaPixService.SOURCE_INTENT_KEY, GammaPixService.UI_START_ID);
        mService = Robolectric.buildService(GammaPixSimService.class, intent).create().startCommand(0, 1).get();
        // The controller is set before registering, because the model triggers START_MEASUREMENT
        // on it from handleMessage.
        mModel.controller = mService;
        mService.registerModelCallback(mModel);
        TestSupport.waitFor("REGISTERED", 20, () -> mModel.events.contains(Event.REGISTERED));

        mService.triggerEvent(Event.THREE_STAGE_BUTTON);
        TestSupport.waitFor("COUNTDOWN", 20, () -> mModel.reached(State.COUNTDOWN));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The fix is sent only after COUNTDOWN has been reached.
        shadowOf((LocationManager) mContext.getSystemService(LocationManager.class)).simulateLocation(fix);

        // Allows up to 120 seconds; reached searches the whole history, not just the latest state.
        TestSupport.waitFor(end.toString(), 120, () -> mModel.reached(end));
        if (end == State.COMPLETE) {
            // Only a COMPLETE end waits for a shown record; for other ends shownRecord can still
            // be -1, and that is what is returned.
            TestSupport.waitFor("record", 20, () -> mModel.shownRecord >= 0);
        }
        return mModel.shownRecord;
    }

    Record readRecord(long id) {
        try (Cursor cursor = mContext.getContentResolver().query(
                ContentUris.withAppendedId(RecordsProviderContract.CONTENT_ID_URI_BASE, id),
                Record.PROJECTION, null, null, null)) {
            // The row for this id must exist.
            assertTrue(cursor.moveToFirst());
            return new Record(mContext, cursor);
        }
    }

    boolean uploaded(long id) {
        try (Cursor cursor = mContext.getContentResolver().query(
                ContentUris.withAppendedId(RecordsProviderContract.CONTENT_ID_URI_BASE, id),
                new String[] {RecordsProviderContract.COLUMN_NAME_UPLOADED}, null, null, null)) {
            // True only when the row exists and its uploaded column is 1.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }

    static boolean uploadsContain(String text) throws Exception {
        // listFiles gives null when the directory is missing, which counts as no uploads.
        File[] files = new File(SERVER_DIR, "uploads").listFiles();
        if (files != null) {
            for (File file : files) {
                // Each file is read whole as UTF-8, and the first file holding the text ends the
                // scan.
                if (new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
