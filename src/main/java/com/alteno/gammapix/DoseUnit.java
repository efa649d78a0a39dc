/*
 * Six dose units, each converting a float value into any of the six through fixed factors: powers
 * of a thousand between prefixes, and NUMBER_SIEVERTS_IN_RAD between the sievert and rad families.
 * Each constant overrides all six abstract methods, so a conversion means picking the source
 * constant and calling the target method; for example MILLISIEVERTS.toMicroSieverts(2.5f) gives
 * 2500. Display text comes only from toString(Context), because the plain toString throws.
 */
package com.alteno.gammapix;

import android.content.Context;

public enum DoseUnit {
    SIEVERTS {
        @Override
        public float toSieverts(final float value) {
            return value;
        }

        @Override
        public float toMilliSieverts(final float value) {
            // Example: 0.004 Sv becomes 4 mSv. A float holds about seven significant digits, so
            // large scaled values are not exact.
            return value * THOUSAND;
        }

        @Override
        public float toMicroSieverts(final float value) {
            return value * MILLION;
        }

        @Override
        public float toRads(final float value) {
            return value * NUMBER_SIEVERTS_IN_RAD;
        }

        @Override
        public float toMilliRads(final float value) {
            // Chains the rad factor and the prefix factor; a change to NUMBER_SIEVERTS_IN_RAD
            // alters every cross-family conversion at once.
            return value * NUMBER_SIEVERTS_IN_RAD * THOUSAND;
        }

        @Override
        public float toMicroRads(final float value) {
            return value * NUMBER_SIEVERTS_IN_RAD * MILLION;
        }
    },
    MILLISIEVERTS {
        @Override
        public float toSieverts(final float value) {
            return value / THOUSAND;
        }

        @Override
        public float toMilliSieverts(final float value) {
            return value;
        }

        @Override
        public float toMicroSieverts(final float value) {
            return value * THOUSAND;
        }

        @Override
        public float toRads(final float value) {
            // Multiplies before dividing, so 1000 mSv gives the same rad value as
            // SIEVERTS.toRads(1).
            return value * NUMBER_SIEVERTS_IN_RAD / THOUSAND;
        }

        @Override
        public float toMilliRads(final float value) {
            return value * NUMBER_SIEVERTS_IN_RAD;
        }

        @Override
        public float toMicroRads(final float value) {
            return value * NUMBER_SIEVERTS_IN_RAD * THOUSAND;
        }
    },
    MICROSIEVERTS {
        @Override
        public float toSieverts(final float value) {
            // Example: 250,000 µSv becomes 0.25 Sv.
            return value / MILLION;
        }

        @Override
        public float toMilliSieverts(final float value) {
            return value / THOUSAND;
        }

        @Override
        public float toMicroSieverts(final float value) {
            return value;
        }

        @Override
        public float toRads(final float value) {
            // Example: 1,000,000 µSv gives the same value as SIEVERTS.toRads(1).
            return value * NUMBER_SIEVERTS_IN_RAD / MILLION;
        }

        @Override
        public float toMilliRads(final float value) {
            return value * NUMBER_SIEVERTS_IN_RAD / THOUSAND;
        }

        @Override
        public float toMicroRads(final float value) {
            return value * NUMBER_SIEVERTS_IN_RAD;
        }
    },
    RADS {
        @Override
        public float toSieverts(final float value) {
            // The inverse of SIEVERTS.toRads, so a round trip returns the starting value up to
            // float rounding.
            return value / NUMBER_SIEVERTS_IN_RAD;
        }

        @Override
        public float toMilliSieverts(final float value) {
            // Divides by the rad factor first, then scales up by a thousand for the milli prefix.
            return value / NUMBER_SIEVERTS_IN_RAD * THOUSAND;
        }

        @Override
        public float toMicroSieverts(final float value) {
            return value / NUMBER_SIEVERTS_IN_RAD * MILLION;
        }

        @Override
        public float toRads(final float value) {
            return value;
        }

        @Override
        public float toMilliRads(final float value) {
            return value * THOUSAND;
        }

        @Override
        public float toMicroRads(final float value) {
            return value * MILLION;
        }
    },
    MILLIRADS {
        @Override
        public float toSieverts(final float value) {
            return value / NUMBER_SIEVERTS_IN_RAD / THOUSAND;
        }

        @Override
        public float toMilliSieverts(final float value) {
            return value / NUMBER_SIEVERTS_IN_RAD;
        }

        @Override
        public float toMicroSieverts(final float value) {
            return value / NUMBER_SIEVERTS_IN_RAD * THOUSAND;
        }

        @Override
        public float toRads(final float value) {
            // Example: 2500 mrad becomes 2.5 rad.
            return value / THOUSAND;
        }

        @Override
        public float toMilliRads(final float value) {
            return value;
        }

        @Override
        public float toMicroRads(final float value) {
            // Example: 3 mrad becomes 3000 µrad.
            return value * THOUSAND;
        }
    },
    MICRORADS {
        @Override
        public float toSieverts(final float value) {
            return value / NUMBER_SIEVERTS_IN_RAD / MILLION;
        }

        @Override
        public float toMilliSieverts(final float value) {
            return value / NUMBER_SIEVERTS_IN_RAD / THOUSAND;
        }

        @Override
        public float toMicroSieverts(final float value) {
            return value / NUMBER_SIEVERTS_IN_RAD;
        }

        @Override
        public float toRads(final float value) {
            // Example: 500,000 µrad becomes 0.5 rad.
            return value / MILLION;
        }

        @Override
        public float toMilliRads(final float value) {
            return value / THOUSAND;
        }

        @Override
        public float toMicroRads(final float value) {
            return value;
        }
    };

    /**
     * Used by every cross-family method: as a multiplier when converting from sievert units and as
     * a divisor when converting from rad units.
     */
    private static final float NUMBER_SIEVERTS_IN_RAD = 114.0f;
    private static final float MILLION = 1_000_000.0f;
    private static final float THOUSAND = 1_000.0f;

    /**
     * Throws on every call, so text must come from toString(Context); string concatenation or
     * logging of a DoseUnit throws too, while name() still works.
     */
    @Override
    @Deprecated
    public String toString() {
        throw new IllegalStateException("toString mustn't be called on this class");
    }

    public String toString(final Context context) {
        // A null context gives null, and no current constant reaches the default branch.
        if (context != null) {
            switch (this) {
                case SIEVERTS:
                    return context.getString(R.string.unit_sieverts);
                case MILLISIEVERTS:
                    return context.getString(R.string.unit_msieverts);
                case MICROSIEVERTS:
                    return context.getString(R.string.unit_usieverts);
                case RADS:
                    return context.getString(R.string.unit_rad);
                case MILLIRADS:
                    return context.getString(R.string.unit_mrad);
                case MICRORADS:
                    return context.getString(R.string.unit_urad);
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Every constant must implement all six conversions; a new constant also needs its own case in
     * toString(Context), or it falls through to null.
     */
    public abstract float toSieverts(float value);

    public abstract float toMilliSieverts(float value);

    public abstract float toMicroSieverts(float value);

    public abstract float toRads(float value);

    public abstract float toMilliRads(float value);

    public abstract float toMicroRads(float value);
}
