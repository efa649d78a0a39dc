package com.alteno.magnesium;

/**
 * Experimental data of one {@link Result}: three free text slots, field0 to field2, null when
 * unset.
 */
public final class ExperimentalX extends ExperimentalFields {

    public ExperimentalX(String field0, String field1, String field2) {
        super(field0, field1, field2);
    }

    /**
     * Decodes a JSONObject encoded as a string. Decoding stops at the first field that cannot be
     * read; it and later fields stay null. Never throws.
     *
     * @param json The JSONObject encoded as a string
     */
    public ExperimentalX(String json) {
        super(json);
    }
}
