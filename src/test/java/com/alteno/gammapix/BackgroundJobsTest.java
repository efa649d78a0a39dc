/*
 * Drives the app's background jobs in Robolectric and checks what they leave in the records
 * provider and the notification manager. Each test places the device with locateAt, starts
 * GammaPixSimService as an alarm, a broadcast or the main screen would, and then polls on a real
 * clock with TestSupport.waitFor until a notification appears or the service stops itself. It then
 * reads the single stored row back through record. The fields are shadows of the application's
 * system services, so each test inspects the alarms and notifications posted through that context.
 */
package com.alteno.gammapix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alteno.gammapix.activity.GammaPixActivity;
import com.alteno.gammapix.activity.RecordActivity;
import com.alteno.gammapix.legacy.AES128;
import com.alteno.gammapix.state.Event;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.ResultPresented;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

/**
 * The jobs that run without the main screen: the wake-and-take alarm, the broadcast reading and
 * the upgrade of an old readings.db, against the server stand-in (near 40,-105 ALARM, at 41,-105
 * CLEAR).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Robolectric gives each test a fresh application, so these shadows see only what the current
     * test posts.
     */
    private final Application mContext = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager mNotifications =
            shadowOf(mContext.getSystemService(NotificationManager.class));
    private final ShadowAlarmManager mAlarms = shadowOf(mContext.getSystemService(AlarmManager.class));

    @Before
    public void setUp() {
        // UIStateFactory hands out one shared instance, so it is deactivated before each test
        // rather than left as an earlier test set it.
        UIStateFactory.getInstance().deactivate();
        // The jobs look up the device location, which needs this permission; locateAt then
        // supplies the fix.
        shadowOf(mContext).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Charging at 40 %: good enough for a wake-and-take, not for the rapid-fire one at night.
        mContext.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void alarmNearASourceStoresARecordAndAnAlertThatOpensIt() throws Exception {
        locateAt(40.0, -105.0);
        // Creating the service is enough to schedule the repeating wake-and-take alarm; no start
        // command has been sent yet.
        ServiceController<GammaPixSimService> service = Robolectric.buildService(GammaPixSimService.class).create();
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        // The alarm must repeat every 15 minutes, that is 900,000 ms.
        assertEquals(TimeUnit.MINUTES.toMillis(15), alarm.getIntervalMs());

        // Firing the alarm queues its PendingIntent, and idling the main looper delivers it. The
        // service that delivery starts is then taken from the shadow and run with start id 1.
        mAlarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(shadowOf(mContext).getNextStartedService()).startCommand(0, 1);
        // The reading runs off the main thread, so the test polls for up to 90 until notification
        // 2370 has been posted.
        TestSupport.waitFor("alert", 90, () -> mNotifications.getNotification(2370) != null);

        // The notification's content intent carries the id of the record it shows. A missing extra
        // gives -1, and record would then find no row and fail.
        Intent open = shadowOf(mNotifications.getNotification(2370).contentIntent).getSavedIntent();
        long id = open.getLongExtra(WakeAndTakeModel.RECORD_ID_KEY, -1);
        Record record = record(RecordsProviderContract._ID + "=" + id);
        assertEquals(ResultPresented.ALARM, record.getResults().getResultPresented());
        assertEquals(ReadingType.WAKE_AND_TAKE, record.getReadingType());

        // Opening the app from the alert goes through GammaPixActivity, which must forward to
        // RecordActivity with the same record id; create alone is enough to trigger that forward.
        GammaPixActivity activity = Robolectric.buildActivity(GammaPixActivity.class, open).create().get();
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(id, shown.getLongExtra(RecordActivity.KEY_RECORD_ID, -1));
    }

    @Test
    public void extendedMonitoringTakesARapidFireReadingThatEnds() throws Exception {
        // Extended monitoring with no countdown and one real-time measurement should turn the
        // wake-and-take into a rapid-fire reading that stops after a single measurement.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(Settings.KEY_EXTENDED_WAKE_TAKE_PREF, true)
                .putInt(Settings.KEY_COUNTDOWN_PREF, 0)
                .putInt(Settings.KEY_NUMBER_OF_REALTIME_MEASUREMENTS_PREF, 1).commit();
        locateAt(41.0, -105.0);
        // Starting with the wake-and-take source id runs the same path the alarm would, without
        // going through AlarmManager.
        GammaPixService service = Robolectric.buildService(GammaPixSimService.class,
                new Intent().putExtra(GammaPixService.SOURCE_INTENT_KEY, GammaPixService.WAKE_AND_TAKE_START_ID))
                .create().startCommand(0, 1).get();
        // The service stopping itself is taken as the sign that the reading finished and its
        // record was written.
        TestSupport.waitFor("end of the reading", 90, () -> shadowOf(service).isStoppedBySelf());

        // Only successful rows are selected, so record asserts there is exactly one completed
        // reading.
        Record record = record(RecordsProviderContract.COLUMN_NAME_SUCCESSFUL + "=1");
        assertEquals(ReadingType.WAKE_AND_TAKE_RAPID_FIRE, record.getReadingType());
        // One real-time result matches the single measurement asked for in the preferences.
        assertEquals(1, record.getRealTimeResults().size());
    }

    @Test
    public void broadcastReadingStoresARecord() throws Exception {
        locateAt(41.0, -105.0);
        // The broadcast goes to SimBroadcastReceiver, which starts the service; idling delivers it
        // so the started service can be picked up from the shadow.
        mContext.sendBroadcast(new Intent(mContext, SimBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        GammaPixService service = Robolectric.buildService(GammaPixSimService.class,
                shadowOf(mContext).getNextStartedService()).create().startCommand(0, 1).get();
        TestSupport.waitFor("end of the reading", 90, () -> shadowOf(service).isStoppedBySelf());

        Record record = record(RecordsProviderContract.COLUMN_NAME_SUCCESSFUL + "=1");
        assertEquals(ResultPresented.CLEAR, record.getResults().getResultPresented());
        assertEquals(ReadingType.WAKE_AND_TAKE, record.getReadingType());
        // A CLEAR result must post no notification 2370.
        assertNull(mNotifications.getNotification(2370));
    }

    @Test
    public void integratedDoseOverTheLimitRaisesTheDoseAlarm() {
        long now = System.currentTimeMillis();
        // 30 mSv/h for two hours: 60 mSv, over the 45 mSv limit.
        insertRate(now - TimeUnit.HOURS.toMillis(2), 30f);
        // These two rows are the only ones stored, so integrating between them gives two equal
        // rates of 30 over 2 h, which is 60.
        long latest = insertRate(now, 30f);

        // Calling showResults directly checks the dose alarm without running a reading.
        new WakeAndTakeModel(mContext, null, -1).showResults(latest);

        // Notification 2371 is the one this dose total must raise.
        assertNotNull(mNotifications.getNotification(2371));
    }

    @Test
    public void turningMonitoringOffCancelsTheAlarm() {
        // Creating the service must schedule exactly one alarm.
        Robolectric.buildService(GammaPixSimService.class).create();
        assertEquals(1, mAlarms.getScheduledAlarms().size());

        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(Settings.KEY_AUTOMATIC_MONITORING_PREF, false).commit();
        // Idling lets the service react to the preference change before the alarm list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void anOldReadingsDbIsMovedIntoTheProviderOnStartAndDeleted() throws Exception {
        // The submission uses the forms the migration must read: the reading type as its constant
        // name, the result as its presented text and the location as decimal strings.
        String submission = "{\"version\":8,\"timeOfReading\":\"2019-05-01T10:00:00.000+0000\","
                + "\"locationDegraded\":{\"latitude\":\"40.0\",\"longitude\":\"-105.0\"},"
                + "\"result\":{\"resultPresented\":\"Alarm\",\"radiationMode\":2.5},"
                + "\"readingControl\":{\"readingType\":\"THREE_STAGE\"}}";
        // The old database is written into the app's database directory, where the migration looks
        // for it.
        SQLiteDatabase old = mContext.openOrCreateDatabase("readings.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE readings (id INTEGER PRIMARY KEY, data TEXT, listItemJson TEXT,"
                + " calibrated INTEGER, uploaded INTEGER, successfulReading INTEGER)");
        // Both the submission and the list item's location text are stored encrypted with AES128,
        // and the migration decrypts both.
        old.execSQL("INSERT INTO readings (data, listItemJson, calibrated, uploaded, successfulReading)"
                + " VALUES (?, ?, 1, 1, 1)", new Object[] {AES128.Encrypt(submission),
                new JSONObject().put("location", AES128.Encrypt("N 40:00 W 105:00")).toString()});
        old.close();

        // A start from the screen runs the migration. The test treats REGISTERED as the point
        // where the move has finished, then unregisters the model so that nothing keeps it.
        GammaPixService service = Robolectric.buildService(GammaPixSimService.class,
                new Intent().putExtra(GammaPixService.SOURCE_INTENT_KEY, GammaPixService.UI_START_ID))
                .create().startCommand(0, 1).get();
        TestSupport.RecordingModel model = new TestSupport.RecordingModel();
        service.registerModelCallback(model);
        TestSupport.waitFor("REGISTERED", 20, () -> model.events.contains(Event.REGISTERED));
        service.unregisterModelCallback();

        // A null selection matches every row, so the migrated reading must be the only one.
        Record record = record(null);
        assertEquals(ResultPresented.ALARM, record.getResults().getResultPresented());
        assertEquals(ReadingType.THREE_STAGE, record.getReadingType());
        assertEquals(-105.0, record.getLocation().longitude, 0);
        // The location text is stored with colons and read back with degree signs in their place.
        assertEquals("N 40\u00B000 W 105\u00B000", record.getLocationDescription());
        // The old file must be deleted once its rows are moved.
        assertFalse(mContext.getDatabasePath("readings.db").exists());
    }

    /**
     * The fix carries the current time and a 5 m accuracy, and it is handed to the shadow
     * LocationManager as a GPS fix.
     */
    private void locateAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(mContext.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** The only row matching the selection. */
    private Record record(String selection) {
        try (Cursor cursor = mContext.getContentResolver().query(RecordsProviderContract.CONTENT_URI,
                Record.PROJECTION, selection, null, null)) {
            // Exactly one row is required, so a job that stored nothing, or stored twice, fails
            // here.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return new Record(mContext, cursor);
        }
    }

    /**
     * Inserts a minimal CLEAR row with the given time and rate and empty location and data text.
     * It returns the id parsed from the new row's URI.
     */
    private long insertRate(long time, float msvPerHour) {
        ContentValues values = new ContentValues();
        values.put(RecordsProviderContract.COLUMN_NAME_TIME, time);
        values.put(RecordsProviderContract.COLUMN_NAME_RESULT_MSVPHR, msvPerHour);
        values.put(RecordsProviderContract.COLUMN_NAME_RESULT_PRESENTED, ResultPresented.CLEAR.toString());
        values.put(RecordsProviderContract.COLUMN_NAME_LOCATION, "");
        values.put(RecordsProviderContract.COLUMN_NAME_LOCATION_DESCRIPTION, "");
        values.put(RecordsProviderContract.COLUMN_NAME_DATA, "");
        return ContentUris.parseId(mContext.getContentResolver().insert(RecordsProviderContract.CONTENT_URI, values));
    }
}
