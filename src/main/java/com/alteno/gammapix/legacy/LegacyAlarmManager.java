/*
 * Cancels two service alarms through AlarmManager. Two PendingIntents are rebuilt to match the
 * registered ones: one names an explicit component in another package under request code 0, the
 * other targets the current service class under the wake-and-take request code.
 * AlarmManager.cancel matches on intent equality, which ignores extras, so only the component,
 * action and request code must agree.
 */
package com.alteno.gammapix.legacy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.alteno.gammapix.BuildConfig;
import com.alteno.gammapix.GammaPixService;
import com.alteno.gammapix.Utilities;
import com.alteno.magnesium.ReadingType;

public class LegacyAlarmManager {
    public static final int OLD_WAKE_AND_TAKE_START_ID = 79;

    public static void cancelLegacyAlarms(@NonNull Context context) {
        Utilities.LogDetailed("LegacyAlarmManager","remove","killing com.AlteNo.GammaPixService.GammaPixService alarm");

        Intent alarmIntent = new Intent();
        alarmIntent.setClassName("com.AlteNo.GammaPixSim", "com.AlteNo.GammaPixService.GammaPixService");

        // FLAG_CANCEL_CURRENT also cancels any existing matching PendingIntent before making a new
        // one.
        PendingIntent intent = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent intentService = new Intent(context, BuildConfig.SERVICE_CLASS);
        alarmIntent.putExtra(GammaPixService.SOURCE_INTENT_KEY, GammaPixService.WAKE_AND_TAKE_START_ID);
        // The request code has to be the one the alarm was set with, or cancel finds no match.
        PendingIntent intentGammaPix = PendingIntent.getService(context, ReadingType.WAKE_AND_TAKE.toID(), intentService, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            //stop pending alarm and clear
            manager.cancel(intent);
            manager.cancel(intentGammaPix);
        }
    }
}
