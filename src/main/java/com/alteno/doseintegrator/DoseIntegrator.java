package com.alteno.doseintegrator;

/**
 * Obfuscation Class
 *
 * This is a wrapper for obfuscation of the native library.
 */
public class DoseIntegrator {
    private final DoseIntegratorObfuscated mDoseIntegrator;

    /**
     * Create a DoseIntegrator. It is important to call {@link #Destroy()} at the end of your
     * session.
     * @param startTimeInMillis Start time in millis
     */
    public DoseIntegrator(long startTimeInMillis) {
        mDoseIntegrator = new DoseIntegratorObfuscated(startTimeInMillis);
    }

    /**
     * Retrieve the version of the underlying library. Note that this is unique and unrelated to
     * the Android application version.
     * @return Library version
     */
    public static String getVersion() { return DoseIntegratorObfuscated.f(); }

    /**
     * Release native resources.
     */
    public void Destroy() { mDoseIntegrator.b(); }

    /**
     * Find out the instantaneous dose that we've calculated. Note this is dose, not dose rate.
     * @return The instantaneous dose
     */
    public float dose() { return mDoseIntegrator.c(); }

    /**
     * Add a dose rate sample.
     *
     * @param value Input dose rate value
     * @param sampleTimeInMillis Time in millis of the input dose rate value
     * @return The dose reported by the native library
     */
    public float addDoseRate(float value, long sampleTimeInMillis) {
        return mDoseIntegrator.d(value, sampleTimeInMillis);
    }

    /**
     * Manually set the dose integration. Generally a single call should happen after creating
     * a DoseIntegrator and before all the calls to {@link #addDoseRate(float, long)}.
     *
     * @param dose Dose
     */
    public void setDose(float dose) { mDoseIntegrator.e(dose); }
}
