package com.alteno.magnesium;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's controls for a measurement: the reading type (stored by its constant name), the
 * single-stage length, whether the long third stage was used and the number of rapid-fire stages.
 * Unset ints are Integer.MIN_VALUE.
 */
public final class ReadingControl implements Submittable {

    private static final class JSON_ID {
        private static final String READING_TYPE = "readingType";
        private static final String SINGLE_STAGE_SECS = "singleStageSecs";
        private static final String LONG_THIRD_STAGE = "longThirdStage";
        private static final String RAPID_FIRE_STAGES = "rapidFireStages";

        private JSON_ID() throws AssertionError {
            throw new AssertionError();
        }
    }

    private final ReadingType mReadingType;
    private final int mSingleStageSecs;
    private final boolean mLongThirdStage;
    private final int mRapidFireStages;

    /**
     * @param readingType The kind of reading
     * @param singleStageSecs Length of a single-stage reading in seconds
     * @param longThirdStage True if the third stage was the long one
     * @param rapidFireStages Number of rapid-fire stages
     */
    public ReadingControl(ReadingType readingType, int singleStageSecs, boolean longThirdStage, int rapidFireStages) {
        mReadingType = readingType;
        mSingleStageSecs = singleStageSecs;
        mLongThirdStage = longThirdStage;
        mRapidFireStages = rapidFireStages;
    }

    /**
     * Decodes a JSONObject encoded as a string. Decoding stops at the first field that cannot be
     * read; it and later fields keep their defaults (null, Integer.MIN_VALUE, false). A reading
     * type that is not known reads as UNKNOWN. Never throws.
     *
     * @param json The JSONObject encoded as a string
     */
    public ReadingControl(String json) {
        ReadingType readingType = null;
        int singleStageSecs = Integer.MIN_VALUE;
        boolean longThirdStage = false;
        int rapidFireStages = Integer.MIN_VALUE;

        try {
            JSONObject obj = new JSONObject(json);
            readingType = obj.isNull(JSON_ID.READING_TYPE) ? null : ReadingType.fromString(obj.getString(JSON_ID.READING_TYPE));
            singleStageSecs = obj.isNull(JSON_ID.SINGLE_STAGE_SECS) ? Integer.MIN_VALUE : obj.getInt(JSON_ID.SINGLE_STAGE_SECS);
            longThirdStage = obj.isNull(JSON_ID.LONG_THIRD_STAGE) ? false : obj.getBoolean(JSON_ID.LONG_THIRD_STAGE);
            rapidFireStages = obj.isNull(JSON_ID.RAPID_FIRE_STAGES) ? Integer.MIN_VALUE : obj.getInt(JSON_ID.RAPID_FIRE_STAGES);
        }
        catch (Exception e) {
        }

        mReadingType = readingType;
        mSingleStageSecs = singleStageSecs;
        mLongThirdStage = longThirdStage;
        mRapidFireStages = rapidFireStages;
    }

    /**
     * @return The kind of reading; null if it was not recorded
     */
    public ReadingType getReadingType() {
        return mReadingType;
    }

    @Override
    public String generate() throws IllegalStateException {
        try {
            JSONObject obj = new JSONObject();
            obj.put(JSON_ID.READING_TYPE, mReadingType != null ? mReadingType.toString() : JSONObject.NULL);
            obj.put(JSON_ID.SINGLE_STAGE_SECS, mSingleStageSecs != Integer.MIN_VALUE ? (Object) mSingleStageSecs : JSONObject.NULL);
            obj.put(JSON_ID.LONG_THIRD_STAGE, mLongThirdStage);
            obj.put(JSON_ID.RAPID_FIRE_STAGES, mRapidFireStages != Integer.MIN_VALUE ? (Object) mRapidFireStages : JSONObject.NULL);
            return obj.toString();
        }
        catch (JSONException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(mReadingType, mSingleStageSecs, mLongThirdStage, mRapidFireStages);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ReadingControl other = (ReadingControl) obj;
        return mReadingType == other.mReadingType && mSingleStageSecs == other.mSingleStageSecs
                && mLongThirdStage == other.mLongThirdStage && mRapidFireStages == other.mRapidFireStages;
    }
}
