package com.alteno.magnesium;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Summary statistics of one image quantity of a {@link BackgroundReading} (median, mean, gain,
 * standard deviation ...): minimum, maximum, mean, median, standard deviation and the lower and
 * upper quartiles. Unset values are NaN.
 */
public final class ImageStats implements Submittable {

    private static final class JSON_ID {
        private static final String MIN = "min";
        private static final String MAX = "max";
        private static final String MEAN = "mean";
        private static final String MEDIAN = "median";
        private static final String STD_DEV = "stdDev";
        private static final String LOWER_QUARTILE = "lowerQuartile";
        private static final String UPPER_QUARTILE = "upperQuartile";

        private JSON_ID() throws AssertionError {
            throw new AssertionError();
        }
    }

    /**
     * Keys in the order of the constructor parameters and of values().
     */
    private static final String[] KEYS = { JSON_ID.MIN, JSON_ID.MAX, JSON_ID.MEAN, JSON_ID.MEDIAN,
            JSON_ID.STD_DEV, JSON_ID.LOWER_QUARTILE, JSON_ID.UPPER_QUARTILE };

    private final double mMin;
    private final double mMax;
    private final double mMean;
    private final double mMedian;
    private final double mStdDev;
    private final double mLowerQuartile;
    private final double mUpperQuartile;

    /**
     * @param min Smallest value
     * @param max Largest value
     * @param mean Mean
     * @param median Median
     * @param stdDev Standard deviation
     * @param lowerQuartile First quartile
     * @param upperQuartile Third quartile
     */
    public ImageStats(double min, double max, double mean, double median, double stdDev,
                      double lowerQuartile, double upperQuartile) {
        mMin = min;
        mMax = max;
        mMean = mean;
        mMedian = median;
        mStdDev = stdDev;
        mLowerQuartile = lowerQuartile;
        mUpperQuartile = upperQuartile;
    }

    /**
     * Decodes a JSONObject encoded as a string. Decoding stops at the first field that cannot be
     * read; it and later fields stay NaN. Never throws.
     *
     * @param json The JSONObject encoded as a string
     */
    public ImageStats(String json) {
        double[] v = { Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN };
        try {
            JSONObject obj = new JSONObject(json);
            for (int i = 0; i < KEYS.length; i++) {
                if (!obj.isNull(KEYS[i])) {
                    v[i] = obj.getDouble(KEYS[i]);
                }
            }
        }
        catch (Exception e) {
        }

        mMin = v[0];
        mMax = v[1];
        mMean = v[2];
        mMedian = v[3];
        mStdDev = v[4];
        mLowerQuartile = v[5];
        mUpperQuartile = v[6];
    }

    private double[] values() {
        return new double[] { mMin, mMax, mMean, mMedian, mStdDev, mLowerQuartile, mUpperQuartile };
    }

    @Override
    public String generate() throws IllegalStateException {
        try {
            JSONObject obj = new JSONObject();
            double[] values = values();
            for (int i = 0; i < KEYS.length; i++) {
                // org.json rejects NaN, so unset values are written as null.
                obj.put(KEYS[i], Double.isNaN(values[i]) ? JSONObject.NULL : (Object) values[i]);
            }
            return obj.toString();
        }
        catch (JSONException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Values compare by bits, so two unset (NaN) values are equal.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return Arrays.equals(values(), ((ImageStats) obj).values());
    }
}
