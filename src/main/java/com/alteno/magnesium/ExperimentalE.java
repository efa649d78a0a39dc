package com.alteno.magnesium;

/**
 * Experimental data of a whole {@link Submission}, versioned by the submission's dataVersion:
 * three free text slots, field0 to field2, null when unset. Version-6 iOS documents carried the
 * device model name in field0.
 */
public final class ExperimentalE extends ExperimentalFields {

    public ExperimentalE(String field0, String field1, String field2) {
        super(field0, field1, field2);
    }

    /**
     * Decodes a JSONObject encoded as a string. Decoding stops at the first field that cannot be
     * read; it and later fields stay null. Never throws.
     *
     * @param json The JSONObject encoded as a string
     */
    public ExperimentalE(String json) {
        super(json);
    }

    public String getField0() {
        return mField0;
    }
}
