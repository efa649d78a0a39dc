package com.alteno.gammapix;

import android.util.SparseArray;

/**
 * Licence errors reported by the native library as plain ints (getLicenseError). mId is the value
 * on the wire; ordinal() is a different number.
 */
public enum GammaPixLicenseError {
    NOWHERE(0),
    TOO_MANY_SLFLESS(1),
    NETWORK_LICENSE_MISMATCH(2),
    NOW_BEFORE_LAST_ACCESS(3),
    NOW_AFTER_END_DATE(4),
    NOW_BEFORE_START_DATE(5),
    TOO_MUCH_CUMULATIVE_TIME(6),
    COULD_NOT_READ_INPUT_1(7),
    COULD_NOT_READ_INPUT_2(8),
    HASH_FAILURE(9),
    LOST_TERMINATOR(10),
    SELF_VALIDATE_FAILED(11),
    NO_FILE(12),
    DECRYPTION(13),
    NETWORK_LICENSE_NEEDED(14),
    NO_MATCHING_DEVICE(15),
    COMPUTER_MISMATCH(16),
    MISSING_SUBLICENSE(17),
    NO_SUBLICENSE(18),
    EXECUTABLE_MISMATCH(19);

    private final int mId;

    GammaPixLicenseError(final int id) {
        mId = id;
    }

    public int toId() {
        return mId;
    }

    private static final SparseArray<GammaPixLicenseError> idToEnum = new SparseArray<>();

    static {
        for (GammaPixLicenseError value : values()) idToEnum.put(value.mId, value);
    }

    /**
     * Returns null for an id with no constant.
     */
    public static GammaPixLicenseError fromID(int id) {
        return idToEnum.get(id);
    }

    /**
     * Hands out a copy so callers cannot alter the shared lookup table.
     */
    public static SparseArray<GammaPixLicenseError> getArray() {
        return idToEnum.clone();
    }
}
