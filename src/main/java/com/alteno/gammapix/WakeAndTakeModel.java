/*
 * Drives an unattended reading for one camera and reports its outcome only through notifications
 * and vibration, since nearly all display callbacks are empty. handleMessage reacts to state
 * machine messages. At START it fires an event that depends on whether this camera has a
 * background. At COMPLETE with BACKGROUND_READY it notifies the user and unregisters. After a
 * MEASURE countdown it starts the measurement. showResults loads the finished record from the
 * records content provider, raises an alarm notification and vibration for alarm results, then
 * sums recent dose and posts a dose alarm above a fixed limit. Both error handlers only unregister
 * from the controller.
 */
package com.alteno.gammapix;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.alteno.gammapix.activity.GammaPixActivity;
import com.alteno.gammapix.camera.CameraSettingsInfo;
import com.alteno.gammapix.state.Event;
import com.alteno.gammapix.state.StateImpl;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Model used for wake-and-take readings: receives state machine messages from the
 * GammaPixController and notifies the user of alarms, dose alarms and completed backgrounds.
 * <p/>
 */

public class WakeAndTakeModel implements GammaPixModel {

    /**
     * Notification ids, so each kind replaces only its own earlier notification. The background
     * notification adds the camera id to BACKGROUND_ID, giving each camera its own entry.
     */
    private static final int ALARM_ID = 2370;
    private static final int BACKGROUND_ID = 2362;
    private static final int DOSE_ALARM_ID = 2371;

    /**
     * Intent extra that carries the record id from the alarm notification to GammaPixActivity.
     */
    public static final String RECORD_ID_KEY = "com.alteno.gammapixlibrary.showRecord";

    private final Context mContext;
    private final GammaPixControllerCallback mController;
    /**
     * Camera this reading runs on. It selects the background check in handleMessage and the title
     * of the background notification.
     */
    private final int mWakeAndTakeCameraId;

    public WakeAndTakeModel(Context context, GammaPixControllerCallback controller, int cameraId) {
        mContext = context;
        mWakeAndTakeCameraId = cameraId;
        mController = controller;
    }

    @Override
    public void handleReadingError(GammaPixError gammaPixError, GammaPixLicenseError gammaPixLicenseError) {
        mController.unregisterModelCallback();
    }

    @Override
    public void handleStateMachineError(String message, StateImpl state, Event event) {
        mController.unregisterModelCallback();
    }

    /**
     * The dose check runs even when the record is missing or not an alarm, so dose alarms can
     * follow any completed reading.
     */
    @Override
    public void showResults(long recordId) {
        Utilities.LogDetailed(getName(), "showResults", "id: " + recordId);
        float level;
        long[] vibratePattern;
        Record record = getRecord(recordId);
        if (record != null) {
            if (record.getResults() != null && record.getResults().getResultPresented() == ResultPresented.ALARM) {
                level = (float) record.getResults().getRadiationMode();
                int alertLevel = Utilities.getLevel(level);
                // The notification is posted only above the rate that one milliRad converts to.
                // Vibration below uses the alert level alone, so a level 3 to 5 reading vibrates
                // even when no notification is shown.
                if (level > DoseRateUnit.MILLIRADS.toMilliSieverts(1.0f)) {
                    notifyUserAlarm(recordId, alertLevel);
                }
                // Android vibration patterns alternate off and on durations, starting with off.
                // For level 3 the array has 6 entries: a 0 ms start delay, then five 1000 ms
                // entries, which gives on, off, on, off, on. Level 5 is capped at 20 entries
                // rather than 10.
                int numberOfCycles = alertLevel == 5 ? 20 : alertLevel * 2;
                vibratePattern = new long[numberOfCycles];
                vibratePattern[0] = 0; // delay
                for (int i = 1; i < numberOfCycles; i++) {
                    vibratePattern[i] = 1000;
                }
                Utilities.Log("Alert Level:  " + alertLevel);
                // Levels below 3 get no vibration.
                switch (alertLevel) {
                    case 3:
                    case 4:
                        vibrate(vibratePattern);
                        break;
                    case 5:
                        vibrate(vibratePattern);
                        break;
                    default:
                }
            }
        }
        calculateDose();
    }

    /**
     * Stores new calibration in settings
     *
     * @param resultEvents the new calibration
     */
    @Override
    public void setNewCalibration(ArrayList<LicenseUpdateResult> resultEvents) {
        Settings.setCalibrationUpdated(mContext, resultEvents);
    }

    /**
     * Three placeholders: successful flag, minimum rate and a time bound. DEFAULT_SELECTION_ARGS
     * supplies only the first two, and calculateDose adds the third from the integration time
     * setting.
     */
    private static final String DEFAULT_SELECTION = "successful=? AND result_msv_hr>=? AND time>?";
    private static final String[] DEFAULT_SELECTION_ARGS = new String[]{"1", "0"};
    private static final String SORT_ORDER = "time ASC";
    /**
     * Accumulated dose, in mSv, that must be strictly exceeded before notifyUserDoseAlarm runs.
     */
    private static final float ALARM_DOSE_mSv = 45;

    /**
     * @param recordId from the notification intent
     * @return null if the requested record could not be found
     */
    @Nullable
    private Record getRecord(long recordId) {
        Record record = null;
        // Queries the single row whose id is appended to the content URI.
        Uri uri = ContentUris.withAppendedId(RecordsProviderContract.CONTENT_ID_URI_BASE, recordId);
        Cursor cursor = mContext.getContentResolver().query(uri, Record.PROJECTION,
                null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // move the cursor to the first item retrieved, the only one
                // there should be
                cursor.moveToPosition(0);
                // If Record cannot be built from the row, the error is reported and null is
                // returned. The cursor is closed either way.
                try {
                    record = new Record(mContext, cursor);
                } catch (Exception e) {
                    AutomaticErrorReporting.reportError(e);
                }
            }
            cursor.close();
        }
        return record;
    }

    private void notifyUserAlarm(long recordId, int alarmLevel) {
        Utilities.LogDetailed(getName(), "notifyUserAlarm", "entered");
        if (Settings.isUsingNotifications(mContext)) {
            Intent onNotificationClicked = new Intent(mContext, GammaPixActivity.class);
            onNotificationClicked.putExtra(RECORD_ID_KEY, recordId);
            // This and the background notification use request code 0 with the same activity, so
            // they share one PendingIntent. FLAG_UPDATE_CURRENT makes the latest extras, including
            // RECORD_ID_KEY or its absence, apply to both while shown. The dose alarm has its own.
            PendingIntent launchApp = PendingIntent.getActivity(mContext, 0, onNotificationClicked,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager =
                    (NotificationManager) mContext.getApplicationContext().getSystemService(
                            Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
                    "com.alteno.gammapix.notifications.alerts")
                    .setSmallIcon(R.drawable.icon_detect)
                    .setContentTitle(mContext.getString(R.string.caption_radiation_detected))
                    .setContentText(mContext.getString(R.string.instructions_dangerous_location_viewed_later))
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                    .setContentIntent(launchApp)
                    .setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            // Only levels 3, 4 and 5 get a sound, each its own raw resource. Other levels keep the
            // lights-only default.
            if (Settings.isUsingSoundNotifications(mContext)) {
                switch (alarmLevel) {
                    case 3:
                        builder.setSound(Uri.parse("android.resource://" + mContext.getPackageName()
                                + "/" + R.raw.alert_level3));
                        break;
                    case 4:
                        builder.setSound(Uri.parse("android.resource://" + mContext.getPackageName()
                                + "/" + R.raw.alert_level4));
                        break;
                    case 5:
                        builder.setSound(Uri.parse("android.resource://" + mContext.getPackageName()
                                + "/" + R.raw.alert_level5));
                        break;
                    default:
                        // ignore
                }
            }
            if (notificationManager != null) {
                notificationManager.notify(ALARM_ID, builder.build());
            }
            Utilities.LogDetailed(getName(), "notifyUserAlarm", "notified user alarm");
        }
    }

    /**
     * The vibration runs on a new thread. The setting is checked on the calling thread before that
     * thread starts. A repeat index of -1 plays the pattern once.
     */
    void vibrate(final long[] pattern) {
        Utilities.LogDetailed(getName(), "vibrate", "entered");
        if (Settings.isUsingVibrateNotification(mContext)) {
            new Thread() {
                @Override
                public void run() {
                    Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null && vibrator.hasVibrator()) {
                        Utilities.LogDetailed(WakeAndTakeModel.this.getName(), "vibrate", "vibrating...");
                        vibrator.vibrate(pattern, -1);
                    }
                }
            }.start();
        }
    }

    private void calculateDose() {
        Utilities.LogDetailed(getName(), "calculateDose", "entered");
        String[] selectionArgs = new String[3];
        selectionArgs[0] = DEFAULT_SELECTION_ARGS[0];
        selectionArgs[1] = DEFAULT_SELECTION_ARGS[1];
        // Fills the third placeholder, the time bound, with the integration time value passed
        // unchanged as a string.
        selectionArgs[2] = Long.toString(Settings.getIntegrationTime_mSec(mContext));
        Cursor doseCursor = mContext.getContentResolver().query(
                RecordsProviderContract.CONTENT_URI, null, DEFAULT_SELECTION,
                selectionArgs, SORT_ORDER);
        if (doseCursor != null) {
            // At least two matching rows are needed. A single reading yields no dose check, and
            // rows reach Utilities.getDose in ascending time order.
            if (doseCursor.getCount() > 1) {
                float accumulated_dose = Utilities.getDose(doseCursor);
                Utilities.LogDetailed(getName(), "calculateDose", "Dose mSv: " + accumulated_dose);
                if (accumulated_dose > ALARM_DOSE_mSv) {
                    notifyUserDoseAlarm(accumulated_dose);
                }
            }
            doseCursor.close();
        }
    }

    private void notifyUserDoseAlarm(float accumulated_dose) {
        if (Settings.isUsingNotifications(mContext)) {
            Intent onNotificationClicked = new Intent(mContext, GammaPixActivity.class);
            // Request code DOSE_ALARM_ID keeps this PendingIntent apart from the request-code-0
            // one shared by the alarm and background notifications, so its extras are never
            // overwritten by them.
            PendingIntent launchApp = PendingIntent.getActivity(mContext, DOSE_ALARM_ID, onNotificationClicked,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager =
                    (NotificationManager) mContext.getApplicationContext().getSystemService(
                            Context.NOTIFICATION_SERVICE);

            String alarmMessage = String.format(mContext.getString(R.string.dose_alarm_summary),
                    Utilities.formatDose(mContext, accumulated_dose, Settings.getRadiationUnits(mContext)));

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
                    "com.alteno.gammapix.notifications.alerts")
                    .setSmallIcon(R.drawable.icon_detect)
                    .setContentTitle(mContext.getString(R.string.dose_alarm_title))
                    .setContentText(alarmMessage)
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS
                            + NotificationCompat.DEFAULT_VIBRATE)
                    .setContentIntent(launchApp)
                    .setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            if (notificationManager != null) {
                notificationManager.notify(DOSE_ALARM_ID, builder.build());
            }
            Utilities.LogDetailed(getName(), "notifyUserDoseAlarm", "notified user dose alarm");
        }
    }

    @Override
    public void deactivateDevice() {
    }

    @Override
    public void setProgressBar(int progress) {
    }

    @Override
    public void setStageText(int stage, int totalStages) {
    }

    @Override
    public void setPrewarmProgressBar(int progress) {
    }

    @Override
    public void setUpgradeStage(int stage, int totalStages) {
    }

    @Override
    public void setCountdown(int seconds) {
    }

    @Override
    public void upgradeDatabase() {
    }

    @Override
    public void addResults(Result resultsModel) {
    }

    @Override
    public void updateDatabase() {
    }

    @Override
    public void showErrorResults(ResultPresented resultType) {
    }

    @Override
    public void upgradeSettings() {
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {

        // what and arg1 are ordinals of State and Event. A value outside either enum's range
        // throws ArrayIndexOutOfBoundsException.
        com.alteno.gammapix.state.State current = com.alteno.gammapix.state.State.values()[message.what];
        Event event = Event.values()[message.arg1];
        Utilities.LogDetailed(getName(), "handleMessage", "current:" + current.name() + "  Event:  " + event.name());

        if (current == com.alteno.gammapix.state.State.START) {
            // Without a background for this camera, INITIALIZE_BUTTON is fired. With one, the
            // real-time variant is chosen when the extended option is on, or when the battery is
            // very good and it is late at night. Otherwise plain WAKE_AND_TAKE is used.
            if (Settings.hasBackground(mContext, mWakeAndTakeCameraId)) {
                if (Settings.isWakeTakeExtendedEnabled(mContext)
                        || (Utilities.isBatteryReallyGood(mContext) && Utilities.isLateNightTime()))
                {
                    triggerEvent(Event.WAKE_AND_TAKE_REAL_TIME);
                } else {
                    triggerEvent(Event.WAKE_AND_TAKE);
                }
            } else {
                triggerEvent(Event.INITIALIZE_BUTTON);
            }
        } else if (current == com.alteno.gammapix.state.State.COMPLETE) {
            // Other events in COMPLETE leave the callback registered.
            if (event == Event.BACKGROUND_READY) {
                notifyUserBackground();
                mController.unregisterModelCallback();
            }
        } else if (current == com.alteno.gammapix.state.State.MEASURE && event == Event.COUNTDOWN_EXPIRED) {
            triggerEvent(Event.START_MEASUREMENT);
        }
        // Always reports the message as handled, including states it ignores.
        return true;
    }

    /**
     * Does nothing when the controller is null.
     */
    public void triggerEvent(Event event) {
        if (mController != null) {
            mController.triggerEvent(event);
        }
    }

    private void notifyUserBackground() {
        if (Settings.isUsingNotifications(mContext)) {
            ArrayList<CameraSettingsInfo> cameraSettingsInfoList = Settings.getCameraSettingsInfoList(mContext);
            String cameraStatus = "";
            Utilities.LogDetailed(getName(),"notifyUserBackground", "camera " + mWakeAndTakeCameraId);
            // The title becomes "camera" text, the id plus one, and the facing text. For example,
            // id 0 on a front camera gives the camera string, " 1", then the front-facing string.
            // If several entries match, the last one wins.
            for (CameraSettingsInfo info : cameraSettingsInfoList){
                if (info.getCameraId() == mWakeAndTakeCameraId) {
                    cameraStatus = mContext.getString(R.string.camera) + " " +
                            String.format(Locale.getDefault(), "%d", info.getCameraId() + 1) +
                            (info.isFrontFacing() ?
                                    mContext.getString(R.string.camera_front_facing) :
                                    mContext.getString(R.string.camera_rear_facing));
                    Utilities.LogDetailed(getName(), "notifyUserBackground", "camera " + cameraStatus);
                }
            }
            // If no settings entry matches this camera, the title stays empty and no notification
            // is posted.
            if (!cameraStatus.isEmpty()) {
                Intent onNotificationClicked = new Intent(mContext, GammaPixActivity.class);
                PendingIntent launchApp = PendingIntent.getActivity(mContext, 0, onNotificationClicked,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationManager notificationManager =
                        (NotificationManager) mContext.getApplicationContext().getSystemService(
                                Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
                        "com.alteno.gammapix.notifications.default")
                        .setSmallIcon(R.drawable.icon_detect)
                        .setContentTitle(cameraStatus)
                        .setContentText(mContext.getString(R.string.notification_initialized_summary))
                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS
                                + NotificationCompat.DEFAULT_VIBRATE)
                        .setContentIntent(launchApp)
                        .setAutoCancel(true);
                if (notificationManager != null) {
                    // Posted on the default channel, not the alerts channel used by both alarms.
                    notificationManager.notify(BACKGROUND_ID + mWakeAndTakeCameraId, builder.build());
                }
                Utilities.LogDetailed(getName(), "notifyUserBackground", "notified user Background completed");
            }
        }
    }

    /**
     * Used as the tag in every detailed log call in this class.
     */
    @Override
    public String getName() {
        return "WakeAndTakeModel";
    }


}
