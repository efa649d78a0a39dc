package com.alteno.magnesium;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's assessment of a camera when its background is established: a status text and the
 * detection parameters it starts that camera's readings with. Unset values are null.
 */
public final class Preassessment implements Submittable {

    private static final class JSON_ID {
        private static final String STATUS = "status";
        private static final String INITIAL_PARAMETERS = "initialParameters";

        private JSON_ID() throws AssertionError {
            throw new AssertionError();
        }
    }

    private final String mStatus;
    private final DetectionParameters mInitialParameters;

    /**
     * @param status The assessment as text
     * @param initialParameters The detection parameters to start with
     */
    public Preassessment(String status, DetectionParameters initialParameters) {
        mStatus = status;
        mInitialParameters = initialParameters;
    }

    /**
     * Decodes a JSONObject encoded as a string. Decoding stops at the first field that cannot be
     * read; it and later fields stay null. Never throws.
     *
     * @param json The JSONObject encoded as a string
     */
    public Preassessment(String json) {
        String status = null;
        DetectionParameters initialParameters = null;

        try {
            JSONObject obj = new JSONObject(json);
            status = obj.isNull(JSON_ID.STATUS) ? null : obj.getString(JSON_ID.STATUS);
            initialParameters = obj.isNull(JSON_ID.INITIAL_PARAMETERS) ? null
                    : new DetectionParameters(obj.getJSONObject(JSON_ID.INITIAL_PARAMETERS).toString());
        }
        catch (Exception e) {
        }

        mStatus = status;
        mInitialParameters = initialParameters;
    }

    /**
     * @return The detection parameters to start with, or null
     */
    public DetectionParameters getInitialParameters() {
        return mInitialParameters;
    }

    @Override
    public String generate() throws IllegalStateException {
        try {
            JSONObject obj = new JSONObject();
            obj.put(JSON_ID.STATUS, mStatus != null ? mStatus : JSONObject.NULL);
            // Nested as an object, as the parser reads it with getJSONObject.
            obj.put(JSON_ID.INITIAL_PARAMETERS, mInitialParameters != null
                    ? new JSONObject(mInitialParameters.generate()) : JSONObject.NULL);
            return obj.toString();
        }
        catch (JSONException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(mStatus, mInitialParameters);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Preassessment other = (Preassessment) obj;
        return Objects.equals(mStatus, other.mStatus) && Objects.equals(mInitialParameters, other.mInitialParameters);
    }
}
