package com.alteno.gammapix;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * startWakefulService holds a wake lock until the started service calls completeWakefulIntent, so
 * the device stays awake while the service starts.
 */
public class SimBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //
        // This method is called when the BroadcastReceiver is receiving an Intent broadcast.
        //
        Utilities.LogDetailed("SimBroadcastReceiver", "onReceive", "entered");
        //
        // Explicitly specify the configured service class to handle the intent.
        //
        final Intent startServiceIntent = new Intent(context, BuildConfig.SERVICE_CLASS);
        //
        // Put the "source" integer into the intent.
        //
        startServiceIntent.putExtra(GammaPixService.SOURCE_INTENT_KEY, GammaPixService.TAKE_READING_ID);
        //
        // Start the service, powering up the device if necessary.
        //
        startWakefulService(context, startServiceIntent);
    }

}
