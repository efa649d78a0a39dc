/*
 * Sends exceptions to Crashlytics when the user's setting allows it, and always writes them to the
 * local log.
 */
package com.alteno.gammapix;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class AutomaticErrorReporting {
    /**
     * Starts true, so reportError calls made before initErrorReporting still go to Crashlytics.
     */
    private static boolean mIsBugReportingEnabled = true;

    public static void initErrorReporting(final Context appContext) {
        mIsBugReportingEnabled = Settings.isBugReportingEnabled(appContext);

        if (mIsBugReportingEnabled) {
            Fabric.with(appContext, new Crashlytics());
        }
    }

    public static void reportError(final Exception e) {
        if (mIsBugReportingEnabled) {
            Crashlytics.logException(e);
        }

        Utilities.LogException(e.getMessage(), e);
    }
}
