/*
 * Schedules, cancels and receives a repeating wake-and-take alarm. setupAlarmManager and
 * cancelAlarmManager build the same broadcast PendingIntent, so the cancel matches what was set.
 * When the alarm fires, onReceive starts the foreground service only if the UI is inactive.
 */
package com.alteno.gammapix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.alteno.magnesium.ReadingType;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class GammaPixAlarmReceiver extends BroadcastReceiver {

    public final static String WAKE_AND_TAKE_ACTION = "com.alteno.gammapix.action.WAKE_AND_TAKE";

    private static PendingIntent getPendingIntent(final Context context) {
        final Intent intent = new Intent(context, GammaPixAlarmReceiver.class);
        intent.setAction(WAKE_AND_TAKE_ACTION);

        // The same target class, action and request code each time make Android return the
        // existing PendingIntent; FLAG_UPDATE_CURRENT refreshes its extras.
        return PendingIntent.getBroadcast(context, ReadingType.WAKE_AND_TAKE.toID() , intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Setup AlarmManager to trigger WAKE_AND_TAKE_ACTION
     * @param context
     * @param interval AlarmManager interval in minutes
     */
    static void setupAlarmManager(final Context context, final int interval) {
        final long intervalInMS = TimeUnit.MINUTES.toMillis(interval);

        // Example: an interval of 15 gives 900,000 ms. Zero or negative intervals skip scheduling
        // silently and leave any earlier alarm in place.
        if (intervalInMS > 0) {
            final PendingIntent pendingIntent = getPendingIntent(context);

            final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            if (alarmManager != null) {
                // RTC_WAKEUP wakes the device, and the first trigger is one interval from now.
                // Setting it again with the same PendingIntent replaces the previous alarm.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                                                 Calendar.getInstance().getTimeInMillis() + intervalInMS,
                                                 intervalInMS,
                                                 pendingIntent);

                Utilities.Log("starting alarmManager.setInexactRepeating with " + interval);
            }
            else {
                AutomaticErrorReporting.reportError(new Exception("null alarm manager"));
            }
        }
    }

    /**
     * Cancels the alarm set by setupAlarmManager by rebuilding the matching PendingIntent.
     */
    static void cancelAlarmManager(final Context context) {
        Utilities.LogDetailed("GammaPixService", "cancelAlarmManager", "entered");

        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            final PendingIntent pendingIntent = getPendingIntent(context);

            if (pendingIntent != null) {
                Utilities.LogDetailed("GammaPixService", "cancelAlarmManager", pendingIntent.toString());
                alarmManager.cancel(pendingIntent);
            }
        }
        else {
            AutomaticErrorReporting.reportError(new Exception("null alarm manager"));
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The action match ignores case, and the UI state is checked on each delivery, so an alarm
        // firing while the UI is active is dropped, not queued.
        Utilities.LogDetailed(GammaPixAlarmReceiver.class.getSimpleName(), "onReceive", "entered");

        // Only handle wake and take actions while the UI is inactive
        if (intent != null &&
            intent.getAction() != null &&
            intent.getAction().equalsIgnoreCase(WAKE_AND_TAKE_ACTION) &&
            UIStateFactory.getInstance().isInactive()) {
            // Do the stuff (the service is responsible for handling reading types)
            Intent service = new Intent(context, BuildConfig.SERVICE_CLASS);
            // Tells the service that this start came from the alarm rather than another source.
            service.putExtra(GammaPixService.SOURCE_INTENT_KEY, GammaPixService.WAKE_AND_TAKE_START_ID);

            // On newer Android releases, a service started this way must promptly call
            // startForeground.
            ContextCompat.startForegroundService(context, service);
        }
    }
}
