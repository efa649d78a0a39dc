/*
 * Runs GammaPixSimService through its start-up and measurement states, checks the camera settings
 * it keeps, and tests the dose integration in Utilities. The service tests start it through
 * startFromTheScreen, which registers a TestSupport.RecordingModel. Each event a test triggers
 * then shows up in the model's recorded states and events, which the test polls on a real clock.
 * Each service test unregisters the model at its end.
 */
package com.alteno.gammapix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.alteno.gammapix.state.Event;
import com.alteno.gammapix.state.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GammaPixSimServiceTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void threeStageButtonWalksToMeasureAfterTheRefusedLicenceCheck() throws Exception {
        TestSupport.RecordingModel model = new TestSupport.RecordingModel();
        GammaPixService service = startFromTheScreen(model);

        // The licence file was installed, and the refusing library gave no expiry to store.
        assertTrue(new File(mContext.getFilesDir(), "gammapix.license").exists());
        assertNotEquals(0, Settings.getLicenseHash(mContext));
        assertEquals(0, Settings.getLicenseExpiry(mContext));
        assertTrue(Settings.hasBackground(mContext));

        service.triggerEvent(Event.THREE_STAGE_BUTTON);
        TestSupport.waitFor("MEASURE", 30, () -> model.reached(State.MEASURE));

        // distinct drops repeated states and limit keeps the first four, so only the order in
        // which states first appear is compared.
        assertEquals(Arrays.asList(State.START, State.GET_LIBRARY, State.COUNTDOWN, State.MEASURE),
                model.states.stream().distinct().limit(4).collect(Collectors.toList()));
        service.unregisterModelCallback();
    }

    @Test
    public void aScreenRegisteringAgainDuringTheCountdownStartsItOverWithOneExpiry() throws Exception {
        // A countdown of 2 keeps the service in COUNTDOWN while the second registration arrives.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt(Settings.KEY_COUNTDOWN_PREF, 2).commit();
        TestSupport.RecordingModel model = new TestSupport.RecordingModel();
        GammaPixService service = startFromTheScreen(model);

        service.triggerEvent(Event.THREE_STAGE_BUTTON);
        TestSupport.waitFor("COUNTDOWN", 30, () -> model.reached(State.COUNTDOWN));
        // The screen registers again, as after a rotation, and the countdown starts over.
        service.triggerEvent(Event.REGISTERED_UI);
        TestSupport.waitFor("MEASURE", 30, () -> model.reached(State.MEASURE));
        // Five seconds of main-looper time plus half a second of real time give a timer left over
        // from the first countdown the chance to fire. Its expiry would then show among the error
        // events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(500);

        assertFalse(model.errorEvents.contains(Event.COUNTDOWN_EXPIRED));
        service.unregisterModelCallback();
    }

    @Test
    public void settingsWrittenBackKeepTheChosenCameraAndClearItsBackground() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        // The background flag is stored per camera, under the key with the camera id appended,
        // here 0.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString(Settings.KEY_CAMERA_ID_PREF, "0")
                .putBoolean(Settings.KEY_CAMERA_BACKGROUND_PREF + 0, true).commit();

        // Changing the resolution writes the camera's settings back, and the chosen camera id must
        // survive that write.
        Settings.updateResolution(mContext, 0, 640, 480);
        assertEquals("0", Settings.getCameraId(mContext));
        assertEquals("640x480", Settings.getCameraSettings(mContext).getResolution().toString());

        // Clearing the background of the current camera, here 0, must make hasBackground false.
        Settings.clearCurrentBackground(mContext);
        assertFalse(Settings.hasBackground(mContext));
    }

    /**
     * Starts the service as the main screen does and registers the model with it.
     */
    private GammaPixService startFromTheScreen(TestSupport.RecordingModel model) throws Exception {
        // The intent names BuildConfig.SERVICE_CLASS as the screen's intent does, while the
        // service itself is built as GammaPixSimService.
        Intent intent = new Intent(mContext, BuildConfig.SERVICE_CLASS)
                .putExtra(GammaPixService.SOURCE_INTENT_KEY, GammaPixService.UI_START_ID);
        GammaPixService service = Robolectric.buildService(GammaPixSimService.class, intent)
                .create().startCommand(0, 1).get();
        model.controller = service;
        service.registerModelCallback(model);
        // Tests continue only once the service has reported REGISTERED to the model, for up to 20.
        TestSupport.waitFor("REGISTERED", 20, () -> model.events.contains(Event.REGISTERED));
        return service;
    }

    @Test
    public void getDoseIntegratesTheRatesOverTime() {
        // getDose integrates by trapezoids between consecutive rows, with times in milliseconds.
        // One hour at 2 gives 2, then (2 + 4) / 2 × 0.5 h gives 1.5, for a total of 3.5.
        MatrixCursor cursor = new MatrixCursor(new String[] {"time", "result_msv_hr"});
        long start = 1_700_000_000_000L;
        cursor.addRow(new Object[] {start, 2.0f});
        cursor.addRow(new Object[] {start + 3_600_000L, 2.0f});
        cursor.addRow(new Object[] {start + 5_400_000L, 4.0f});

        // 2 mSv/h for one hour, then a rise from 2 to 4 mSv/h over half an hour.
        assertEquals(3.5f, Utilities.getDose(cursor), 1e-4f);
        // An empty cursor yields -1 rather than 0.
        assertEquals(-1.0f, Utilities.getDose(new MatrixCursor(new String[] {"time", "result_msv_hr"})), 0f);
    }
}
