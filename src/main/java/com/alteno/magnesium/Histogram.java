package com.alteno.magnesium;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A histogram of a {@link BackgroundReading}: the lower edge of the first bin, the bin width and
 * the count of each bin. Unset doubles are NaN, unset counts null.
 */
public final class Histogram implements Submittable {

    private static final class JSON_ID {
        private static final String START = "start";
        private static final String BIN_WIDTH = "binWidth";
        private static final String COUNTS = "counts";

        private JSON_ID() throws AssertionError {
            throw new AssertionError();
        }
    }

    private final double mStart;
    private final double mBinWidth;
    private final int[] mCounts;

    /**
     * @param start Lower edge of the first bin
     * @param binWidth Width of every bin
     * @param counts Count per bin; stored as given
     */
    public Histogram(double start, double binWidth, int[] counts) {
        mStart = start;
        mBinWidth = binWidth;
        mCounts = counts;
    }

    /**
     * Decodes a JSONObject encoded as a string. Decoding stops at the first field that cannot be
     * read; it and later fields stay unset. The counts are kept only when every element reads as
     * an int. Never throws.
     *
     * @param json The JSONObject encoded as a string
     */
    public Histogram(String json) {
        double start = Double.NaN;
        double binWidth = Double.NaN;
        int[] counts = null;

        try {
            JSONObject obj = new JSONObject(json);
            start = obj.isNull(JSON_ID.START) ? Double.NaN : obj.getDouble(JSON_ID.START);
            binWidth = obj.isNull(JSON_ID.BIN_WIDTH) ? Double.NaN : obj.getDouble(JSON_ID.BIN_WIDTH);
            if (!obj.isNull(JSON_ID.COUNTS)) {
                JSONArray array = obj.getJSONArray(JSON_ID.COUNTS);
                int[] values = new int[array.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = array.getInt(i);
                }
                counts = values;
            }
        }
        catch (Exception e) {
        }

        mStart = start;
        mBinWidth = binWidth;
        mCounts = counts;
    }

    @Override
    public String generate() throws IllegalStateException {
        try {
            JSONObject obj = new JSONObject();
            // org.json rejects NaN, so unset doubles are written as null.
            obj.put(JSON_ID.START, Double.isNaN(mStart) ? JSONObject.NULL : (Object) mStart);
            obj.put(JSON_ID.BIN_WIDTH, Double.isNaN(mBinWidth) ? JSONObject.NULL : (Object) mBinWidth);
            if (mCounts != null) {
                JSONArray array = new JSONArray();
                for (int count : mCounts) {
                    array.put(count);
                }
                obj.put(JSON_ID.COUNTS, array);
            }
            else {
                obj.put(JSON_ID.COUNTS, JSONObject.NULL);
            }
            return obj.toString();
        }
        catch (JSONException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = Double.valueOf(mStart).hashCode();
        result = prime * result + Double.valueOf(mBinWidth).hashCode();
        result = prime * result + Arrays.hashCode(mCounts);
        return result;
    }

    /**
     * Doubles compare by bits, so two unset (NaN) values are equal; counts compare by content.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Histogram other = (Histogram) obj;
        return Double.compare(mStart, other.mStart) == 0 && Double.compare(mBinWidth, other.mBinWidth) == 0
                && Arrays.equals(mCounts, other.mCounts);
    }
}
