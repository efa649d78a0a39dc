package com.alteno.magnesium;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cumulative moments of a {@link BackgroundReading}: the number of samples and the running
 * sums of the first to fourth powers of the sample values, from which mean, variance, skewness and
 * kurtosis follow. An unset count is Long.MIN_VALUE, unset sums are NaN.
 */
public final class Moments implements Submittable {

    private static final class JSON_ID {
        private static final String COUNT = "count";
        private static final String SUM_1 = "sum1";
        private static final String SUM_2 = "sum2";
        private static final String SUM_3 = "sum3";
        private static final String SUM_4 = "sum4";

        private JSON_ID() throws AssertionError {
            throw new AssertionError();
        }
    }

    private static final String[] SUM_KEYS = { JSON_ID.SUM_1, JSON_ID.SUM_2, JSON_ID.SUM_3, JSON_ID.SUM_4 };

    private final long mCount;
    /**
     * Sums of x, x^2, x^3 and x^4, in that order.
     */
    private final double[] mSums;

    /**
     * @param count Number of samples
     * @param sum1 Sum of the values
     * @param sum2 Sum of the squared values
     * @param sum3 Sum of the cubed values
     * @param sum4 Sum of the fourth powers
     */
    public Moments(long count, double sum1, double sum2, double sum3, double sum4) {
        mCount = count;
        mSums = new double[] { sum1, sum2, sum3, sum4 };
    }

    /**
     * Decodes a JSONObject encoded as a string. Decoding stops at the first field that cannot be
     * read; it and later fields stay unset. Never throws.
     *
     * @param json The JSONObject encoded as a string
     */
    public Moments(String json) {
        long count = Long.MIN_VALUE;
        double[] sums = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };

        try {
            JSONObject obj = new JSONObject(json);
            count = obj.isNull(JSON_ID.COUNT) ? Long.MIN_VALUE : obj.getLong(JSON_ID.COUNT);
            for (int i = 0; i < SUM_KEYS.length; i++) {
                if (!obj.isNull(SUM_KEYS[i])) {
                    sums[i] = obj.getDouble(SUM_KEYS[i]);
                }
            }
        }
        catch (Exception e) {
        }

        mCount = count;
        mSums = sums;
    }

    @Override
    public String generate() throws IllegalStateException {
        try {
            JSONObject obj = new JSONObject();
            obj.put(JSON_ID.COUNT, mCount == Long.MIN_VALUE ? JSONObject.NULL : (Object) mCount);
            for (int i = 0; i < SUM_KEYS.length; i++) {
                // org.json rejects NaN, so unset sums are written as null.
                obj.put(SUM_KEYS[i], Double.isNaN(mSums[i]) ? JSONObject.NULL : (Object) mSums[i]);
            }
            return obj.toString();
        }
        catch (JSONException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    @Override
    public int hashCode() {
        return 31 * Long.valueOf(mCount).hashCode() + Arrays.hashCode(mSums);
    }

    /**
     * Sums compare by bits, so two unset (NaN) sums are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Moments other = (Moments) obj;
        return mCount == other.mCount && Arrays.equals(mSums, other.mSums);
    }
}
