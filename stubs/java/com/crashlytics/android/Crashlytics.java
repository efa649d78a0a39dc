package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics kit, which is not available: only the members
 * AutomaticErrorReporting calls. Nothing is sent anywhere; exceptions go to the log.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
