package com.alteno.magnesium;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameters the library decides a reading with: the levels, in multiples of the background,
 * above which a reading is presented as ALARM and as UNCLEAR, and the fewest frames a decision
 * needs. Unset doubles are NaN, an unset int is Integer.MIN_VALUE.
 * <p>
 * Version-7 documents kept these keys at the top level of the "result" object, so the parser is
 * also handed that whole object and ignores every key it does not know.
 */
public final class DetectionParameters implements Submittable {

    private static final class JSON_ID {
        private static final String ALARM_LEVEL = "alarmLevel";
        private static final String MARGINAL_LEVEL = "marginalLevel";
        private static final String MIN_FRAMES = "minFrames";

        private JSON_ID() throws AssertionError {
            throw new AssertionError();
        }
    }

    private final double mAlarmLevel;
    private final double mMarginalLevel;
    private final int mMinFrames;

    /**
     * @param alarmLevel Level above which a reading is an alarm
     * @param marginalLevel Level above which a reading is unclear
     * @param minFrames Fewest frames a decision needs
     */
    public DetectionParameters(double alarmLevel, double marginalLevel, int minFrames) {
        mAlarmLevel = alarmLevel;
        mMarginalLevel = marginalLevel;
        mMinFrames = minFrames;
    }

    /**
     * Decodes a JSONObject encoded as a string. Decoding stops at the first field that cannot be
     * read; it and later fields stay unset. Never throws.
     *
     * @param json The JSONObject encoded as a string
     */
    public DetectionParameters(String json) {
        double alarmLevel = Double.NaN;
        double marginalLevel = Double.NaN;
        int minFrames = Integer.MIN_VALUE;

        try {
            JSONObject obj = new JSONObject(json);
            alarmLevel = obj.isNull(JSON_ID.ALARM_LEVEL) ? Double.NaN : obj.getDouble(JSON_ID.ALARM_LEVEL);
            marginalLevel = obj.isNull(JSON_ID.MARGINAL_LEVEL) ? Double.NaN : obj.getDouble(JSON_ID.MARGINAL_LEVEL);
            minFrames = obj.isNull(JSON_ID.MIN_FRAMES) ? Integer.MIN_VALUE : obj.getInt(JSON_ID.MIN_FRAMES);
        }
        catch (Exception e) {
        }

        mAlarmLevel = alarmLevel;
        mMarginalLevel = marginalLevel;
        mMinFrames = minFrames;
    }

    @Override
    public String generate() throws IllegalStateException {
        try {
            JSONObject obj = new JSONObject();
            // org.json rejects NaN, so unset doubles are written as null.
            obj.put(JSON_ID.ALARM_LEVEL, Double.isNaN(mAlarmLevel) ? JSONObject.NULL : (Object) mAlarmLevel);
            obj.put(JSON_ID.MARGINAL_LEVEL, Double.isNaN(mMarginalLevel) ? JSONObject.NULL : (Object) mMarginalLevel);
            obj.put(JSON_ID.MIN_FRAMES, mMinFrames == Integer.MIN_VALUE ? JSONObject.NULL : (Object) mMinFrames);
            return obj.toString();
        }
        catch (JSONException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(mAlarmLevel, mMarginalLevel, mMinFrames);
    }

    /**
     * Doubles compare by bits, so two unset (NaN) values are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        DetectionParameters other = (DetectionParameters) obj;
        return Double.compare(mAlarmLevel, other.mAlarmLevel) == 0
                && Double.compare(mMarginalLevel, other.mMarginalLevel) == 0 && mMinFrames == other.mMinFrames;
    }
}
