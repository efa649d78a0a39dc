package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the Fabric SDK, which is not available: only the member AutomaticErrorReporting
 * calls. It starts nothing; the kits only log locally.
 */
public class Fabric {
    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static void with(Context context, Crashlytics... kits) {
        Log.i(TAG, "error reporting kits: " + kits.length + " (local log only)");
    }
}
