package com.alteno.gammapix;

import android.content.Context;

/**
 * Dose rate units (per hour). A rate converts like the dose of the same name, so each conversion
 * is that of DoseUnit; only the labels differ.
 */
public enum DoseRateUnit {
    SIEVERTS(DoseUnit.SIEVERTS, R.string.unit_sieverts_per_hour),
    MILLISIEVERTS(DoseUnit.MILLISIEVERTS, R.string.unit_msieverts_per_hour),
    MICROSIEVERTS(DoseUnit.MICROSIEVERTS, R.string.unit_usieverts_per_hour),
    RADS(DoseUnit.RADS, R.string.unit_rad_per_hour),
    MILLIRADS(DoseUnit.MILLIRADS, R.string.unit_mrad_per_hour);

    private final DoseUnit mDoseUnit;
    private final int mLabel;

    DoseRateUnit(final DoseUnit doseUnit, final int label) {
        mDoseUnit = doseUnit;
        mLabel = label;
    }

    public String toString(final Context context) {
        return (context != null) ? context.getString(mLabel) : null;
    }

    public float toSieverts(final float value) {
        return mDoseUnit.toSieverts(value);
    }

    public float toMilliSieverts(final float value) {
        return mDoseUnit.toMilliSieverts(value);
    }

    public float toMicroSieverts(final float value) {
        return mDoseUnit.toMicroSieverts(value);
    }

    public float toRads(final float value) {
        return mDoseUnit.toRads(value);
    }

    public float toMilliRads(final float value) {
        return mDoseUnit.toMilliRads(value);
    }
}
