package com.alteno.magnesium;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reading that was not taken or did not finish: why (the {@link FailureMode}, stored by its
 * constant name), free debug text, and the library version when the library reported it.
 */
public final class Failure implements Submittable {

    private static final class JSON_ID {
        private static final String MODE = "mode";
        private static final String DEBUG_INFO = "debugInfo";
        private static final String LIB_VERSION = "libVersion";

        private JSON_ID() throws AssertionError {
            throw new AssertionError();
        }
    }

    private final FailureMode mMode;
    private final String mDebugInfo;
    private final String mLibVersion;

    /**
     * @param mode Why the reading failed
     * @param debugInfo Free text for diagnosis, may be null
     * @param libVersion Version of the detection library, null if not known
     */
    public Failure(FailureMode mode, String debugInfo, String libVersion) {
        mMode = mode;
        mDebugInfo = debugInfo;
        mLibVersion = libVersion;
    }

    /**
     * Decodes a JSONObject encoded as a string, such as the results the library gives after a
     * failed reading. Decoding stops at the first field that cannot be read, including a mode name
     * that is not a FailureMode; it and later fields stay null. Never throws.
     *
     * @param json The JSONObject encoded as a string
     */
    public Failure(String json) {
        this(json, false);
    }

    /**
     * Decodes the failure object of a version-7 document. The keys are the same, but older app
     * versions wrote modes this one no longer has, so an unknown mode is read as UNKNOWN instead
     * of ending the decode.
     *
     * @param json The version-7 failure object encoded as a string
     * @return The decoded failure; never null
     */
    public static Failure FromJson7(String json) {
        return new Failure(json, true);
    }

    private Failure(String json, boolean unknownModeAllowed) {
        FailureMode mode = null;
        String debugInfo = null;
        String libVersion = null;

        try {
            JSONObject obj = new JSONObject(json);
            if (!obj.isNull(JSON_ID.MODE)) {
                String name = obj.getString(JSON_ID.MODE);
                try {
                    mode = FailureMode.valueOf(name);
                }
                catch (IllegalArgumentException e) {
                    if (!unknownModeAllowed) {
                        throw e;
                    }
                    mode = FailureMode.UNKNOWN;
                }
            }
            debugInfo = obj.isNull(JSON_ID.DEBUG_INFO) ? null : obj.getString(JSON_ID.DEBUG_INFO);
            libVersion = obj.isNull(JSON_ID.LIB_VERSION) ? null : obj.getString(JSON_ID.LIB_VERSION);
        }
        catch (Exception e) {
        }

        mMode = mode;
        mDebugInfo = debugInfo;
        mLibVersion = libVersion;
    }

    @Override
    public String generate() throws IllegalStateException {
        try {
            JSONObject obj = new JSONObject();
            obj.put(JSON_ID.MODE, mMode != null ? mMode.name() : JSONObject.NULL);
            obj.put(JSON_ID.DEBUG_INFO, mDebugInfo != null ? mDebugInfo : JSONObject.NULL);
            obj.put(JSON_ID.LIB_VERSION, mLibVersion != null ? mLibVersion : JSONObject.NULL);
            return obj.toString();
        }
        catch (JSONException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(mMode, mDebugInfo, mLibVersion);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Failure other = (Failure) obj;
        return mMode == other.mMode && Objects.equals(mDebugInfo, other.mDebugInfo)
                && Objects.equals(mLibVersion, other.mLibVersion);
    }
}
