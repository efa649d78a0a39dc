package com.alteno.doseintegrator;

import android.support.annotation.NonNull;

/**
 * Implementation backed by the native DoseIntegrator library.
 */
public class DoseIntegratorObfuscated {
    static {
        System.loadLibrary("DoseIntegrator");
    }

    public DoseIntegratorObfuscated(long startTimeInMillis) {
        a(startTimeInMillis);
    }

    // Native initialization with the start time
    private native void a(long startTimeInMillis);

    // Library version
    @NonNull
    public static native String f();

    // Release native resources
    public native void b();

    // Current dose
    public native float c();

    // Add a dose rate sample
    public native float d(float value, long timeInMillis);

    // Set the dose
    public native void e(float dose);
}
