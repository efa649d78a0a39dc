package com.alteno.magnesium;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three free text slots, field0 to field2, null when unset: the body that {@link ExperimentalE}
 * and {@link ExperimentalX} share. Values of the two classes never equal each other.
 */
abstract class ExperimentalFields implements Submittable {

    private static final class JSON_ID {
        private static final String FIELD_0 = "field0";
        private static final String FIELD_1 = "field1";
        private static final String FIELD_2 = "field2";

        private JSON_ID() throws AssertionError {
            throw new AssertionError();
        }
    }

    final String mField0;
    private final String mField1;
    private final String mField2;

    ExperimentalFields(String field0, String field1, String field2) {
        mField0 = field0;
        mField1 = field1;
        mField2 = field2;
    }

    /**
     * Decodes a JSONObject encoded as a string. Decoding stops at the first field that cannot be
     * read; it and later fields stay null. Never throws.
     *
     * @param json The JSONObject encoded as a string
     */
    ExperimentalFields(String json) {
        String field0 = null;
        String field1 = null;
        String field2 = null;

        try {
            JSONObject obj = new JSONObject(json);
            field0 = obj.isNull(JSON_ID.FIELD_0) ? null : obj.getString(JSON_ID.FIELD_0);
            field1 = obj.isNull(JSON_ID.FIELD_1) ? null : obj.getString(JSON_ID.FIELD_1);
            field2 = obj.isNull(JSON_ID.FIELD_2) ? null : obj.getString(JSON_ID.FIELD_2);
        }
        catch (Exception e) {
        }

        mField0 = field0;
        mField1 = field1;
        mField2 = field2;
    }

    @Override
    public String generate() throws IllegalStateException {
        try {
            JSONObject obj = new JSONObject();
            obj.put(JSON_ID.FIELD_0, mField0 != null ? mField0 : JSONObject.NULL);
            obj.put(JSON_ID.FIELD_1, mField1 != null ? mField1 : JSONObject.NULL);
            obj.put(JSON_ID.FIELD_2, mField2 != null ? mField2 : JSONObject.NULL);
            return obj.toString();
        }
        catch (JSONException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(mField0, mField1, mField2);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ExperimentalFields other = (ExperimentalFields) obj;
        return Objects.equals(mField0, other.mField0) && Objects.equals(mField1, other.mField1)
                && Objects.equals(mField2, other.mField2);
    }
}
