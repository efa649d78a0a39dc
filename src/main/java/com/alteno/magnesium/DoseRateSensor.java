package com.alteno.magnesium;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dose-rate reading as a sensor of {@link Sensors}: unit, minimum, maximum and mode of the
 * rate, the name of the sensor that measured it and how the result was presented. Unset doubles
 * are NaN, unset objects null.
 */
public final class DoseRateSensor implements Submittable {

    private static final class JSON_ID {
        private static final String UNIT = "unit";
        private static final String MIN = "min";
        private static final String MAX = "max";
        private static final String MODE = "mode";
        private static final String SENSOR = "sensor";
        private static final String RESULT_PRESENTED = "resultPresented";

        private JSON_ID() throws AssertionError {
            throw new AssertionError();
        }
    }

    private final String mUnit;
    private final double mMin;
    private final double mMax;
    private final double mMode;
    private final String mSensor;
    private final ResultPresented mResultPresented;

    /**
     * @param unit Unit of the dose rate, e.g. "mSv/hr"
     * @param min Lowest dose rate
     * @param max Highest dose rate
     * @param mode Most likely dose rate
     * @param sensor Name of the measuring sensor
     * @param resultPresented How the result was presented
     */
    public DoseRateSensor(String unit, double min, double max, double mode, String sensor, ResultPresented resultPresented) {
        mUnit = unit;
        mMin = min;
        mMax = max;
        mMode = mode;
        mSensor = sensor;
        mResultPresented = resultPresented;
    }

    /**
     * Decodes a JSONObject encoded as a string. Decoding stops at the first field that cannot be
     * read; it and later fields stay unset. An unknown presentation text reads as null. Never
     * throws.
     *
     * @param json The JSONObject encoded as a string
     */
    public DoseRateSensor(String json) {
        String unit = null;
        double min = Double.NaN;
        double max = Double.NaN;
        double mode = Double.NaN;
        String sensor = null;
        ResultPresented resultPresented = null;

        try {
            JSONObject obj = new JSONObject(json);
            unit = obj.isNull(JSON_ID.UNIT) ? null : obj.getString(JSON_ID.UNIT);
            min = obj.isNull(JSON_ID.MIN) ? Double.NaN : obj.getDouble(JSON_ID.MIN);
            max = obj.isNull(JSON_ID.MAX) ? Double.NaN : obj.getDouble(JSON_ID.MAX);
            mode = obj.isNull(JSON_ID.MODE) ? Double.NaN : obj.getDouble(JSON_ID.MODE);
            sensor = obj.isNull(JSON_ID.SENSOR) ? null : obj.getString(JSON_ID.SENSOR);
            resultPresented = obj.isNull(JSON_ID.RESULT_PRESENTED) ? null
                    : ResultPresented.fromString(obj.getString(JSON_ID.RESULT_PRESENTED));
        }
        catch (Exception e) {
        }

        mUnit = unit;
        mMin = min;
        mMax = max;
        mMode = mode;
        mSensor = sensor;
        mResultPresented = resultPresented;
    }

    @Override
    public String generate() throws IllegalStateException {
        try {
            JSONObject obj = new JSONObject();
            obj.put(JSON_ID.UNIT, mUnit != null ? mUnit : JSONObject.NULL);
            // org.json rejects NaN, so unset doubles are written as null.
            obj.put(JSON_ID.MIN, Double.isNaN(mMin) ? JSONObject.NULL : (Object) mMin);
            obj.put(JSON_ID.MAX, Double.isNaN(mMax) ? JSONObject.NULL : (Object) mMax);
            obj.put(JSON_ID.MODE, Double.isNaN(mMode) ? JSONObject.NULL : (Object) mMode);
            obj.put(JSON_ID.SENSOR, mSensor != null ? mSensor : JSONObject.NULL);
            obj.put(JSON_ID.RESULT_PRESENTED, mResultPresented != null ? mResultPresented.toString() : JSONObject.NULL);
            return obj.toString();
        }
        catch (JSONException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Doubles compare by bits (via Double.equals), so two unset (NaN) values are equal.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mUnit, mMin, mMax, mMode, mSensor, mResultPresented);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        DoseRateSensor other = (DoseRateSensor) obj;
        return Objects.equals(mUnit, other.mUnit) && Double.compare(mMin, other.mMin) == 0
                && Double.compare(mMax, other.mMax) == 0 && Double.compare(mMode, other.mMode) == 0
                && Objects.equals(mSensor, other.mSensor) && mResultPresented == other.mResultPresented;
    }
}
