/*
 * Defines the numeric status codes that the processing calls return as plain ints, and translates
 * between those ints and named constants. A lookup table filled once when the class loads backs
 * fromID, so a code such as 3 can be turned back into INVALID_VALUE for logging. isFatal splits
 * the codes at the FATAL value, and toString gives each constant's name.
 */
package com.alteno.gammapix;

import android.support.annotation.NonNull;
import android.util.SparseArray;

/**
 * The ids fall in separate ranges (0 to 25, 64 to 66, 320 to 331, 384, 450 to 456 and 511), so
 * ordinal() does not match them, and a new constant needs an explicit id that no other constant
 * uses.
 */
public enum GammaPixError {
    STATUS_NORMAL(0),

    NO_RESULT_YET(1),

    UNSUPPORTED_OPTION(2),

    INVALID_VALUE(3),

    SYSTEM_ALREADY_INITIALIZED(4),

    MISSING_OPTIONS(5),

    FILE_NOT_FOUND(6),

    DIMENSION_MISMATCH(7),

    ACTION_FAILED(8),

    FRAME_NOT_DARK(9),

    OUT_OF_MEMORY(10),

    REUSED_FRAME(11),

    EMPTY_FRAME(12),

    UNFORTUNATE_RESULT(13),

    UNSUPPORTED_ACTION(14),

    NULL_ARGUMENT(15),

    UPDATE_NOT_NEEDED(16),

    REGISTRATION_UPDATED_DEFAULT(17),

    DARK_MISSING_ZERO(18),

    FITS_INPUT_FAILURE(19),

    DARK_MISSING_BIAS(20),

    INVALID_OPTIONS(21),

    VALUE_UPDATED(22),

    EMPTY_NODE(23),

    REGISTRATION_UPDATED_CALIBRATED(24),

    FRAME_TOO_DARK(25),

    STATE(64),

    NEED_TO_REGISTER(65),

    SYSTEM_NOT_INITIALIZED(66),

    /**
     * FATAL sets the threshold for isFatal but is not itself reported as fatal, because that test
     * is strictly greater than 320.
     */
    FATAL(320),

    INVALID_LICENSE(321),

    LICENSE_UNAVAILABLE(322),

    NOISY_DEVICE(323),

    TOO_MANY_BAD_FRAMES(324),

    INSUFFICIENT_DATA(325),

    HIGH_MEDIAN(326),

    USELESS_SCRIPT(327),

    SLF_MISSING(328),

    GAIN_CHANGE(329),

    BAD_BACKGROUND(330),

    HIGH_THRESHOLDS(331),

    FINAL_RESULT(384),

    CONTINUE(450),

    RADIATION_DETECTED(451),

    NO_RADIATION_DETECTED(452),

    BACKGROUND_READY(453),

    BACKGROUND_USABLE(454),

    MARGINAL_DETECTION(455),

    BAD_MOMENTS(456),

    LAST_ERROR_VALUE(511),

    ;

    /**
     * The code exchanged with callers; it is the key in idToEnum and the value returned by toId.
     */
    private final int mId;
    private GammaPixError(final int val) {
        mId = val;
    }

    public int toId() {return mId;}
    /**
     * True only for ids above 320, checked by plain comparison: INVALID_LICENSE (321),
     * FINAL_RESULT (384) and RADIATION_DETECTED (451) return true, while FATAL (320) and
     * FRAME_TOO_DARK (25) return false.
     */
    public boolean isFatal() {return mId > FATAL.toId();}

    /**
     * Must be declared before the static block below: static initialisers run in textual order, so
     * the block would otherwise put entries into a field that is still null.
     */
    private static final SparseArray<GammaPixError> idToEnum =
            new SparseArray<>();

    /**
     * Returns null when no constant has the given id, for example 26 or a negative number, so
     * callers that dereference the result must check it.
     */
    public static GammaPixError fromID(int id) {
        return idToEnum.get(id);
    }
    /**
     * Hands out a copy, so callers can read or change it without altering the table that fromID
     * depends on.
     */
    public static SparseArray<GammaPixError> getArray() {return idToEnum.clone();}

    /**
     * Each constant has its own case returning the same text as its name, so the UNKNOWN branch is
     * reached only by a constant added without a matching case.
     */
    @Override
    @NonNull
    public String toString() {
        //noinspection EnhancedSwitchMigration
        switch (this) {
            case STATUS_NORMAL: return "STATUS_NORMAL";
            case NO_RESULT_YET: return "NO_RESULT_YET";
            case UNSUPPORTED_OPTION: return "UNSUPPORTED_OPTION";
            case INVALID_VALUE: return "INVALID_VALUE";
            case SYSTEM_ALREADY_INITIALIZED: return "SYSTEM_ALREADY_INITIALIZED";
            case MISSING_OPTIONS: return "MISSING_OPTIONS";
            case FILE_NOT_FOUND: return "FILE_NOT_FOUND";
            case DIMENSION_MISMATCH: return "DIMENSION_MISMATCH";
            case ACTION_FAILED: return "ACTION_FAILED";
            case FRAME_NOT_DARK: return "FRAME_NOT_DARK";
            case OUT_OF_MEMORY: return "OUT_OF_MEMORY";
            case REUSED_FRAME: return "REUSED_FRAME";
            case EMPTY_FRAME: return "EMPTY_FRAME";
            case UNFORTUNATE_RESULT: return "UNFORTUNATE_RESULT";
            case UNSUPPORTED_ACTION: return "UNSUPPORTED_ACTION";
            case NULL_ARGUMENT: return "NULL_ARGUMENT";
            case UPDATE_NOT_NEEDED: return "UPDATE_NOT_NEEDED";
            case REGISTRATION_UPDATED_DEFAULT: return "REGISTRATION_UPDATED_DEFAULT";
            case DARK_MISSING_ZERO: return "DARK_MISSING_ZERO";
            case FITS_INPUT_FAILURE: return "FITS_INPUT_FAILURE";
            case DARK_MISSING_BIAS: return "DARK_MISSING_BIAS";
            case INVALID_OPTIONS: return "INVALID_OPTIONS";
            case VALUE_UPDATED: return "VALUE_UPDATED";
            case EMPTY_NODE: return "EMPTY_NODE";
            case REGISTRATION_UPDATED_CALIBRATED: return "REGISTRATION_UPDATED_CALIBRATED";
            case FRAME_TOO_DARK: return "FRAME_TOO_DARK";
            case STATE: return "STATE";
            case NEED_TO_REGISTER: return "NEED_TO_REGISTER";
            case SYSTEM_NOT_INITIALIZED: return "SYSTEM_NOT_INITIALIZED";
            case FATAL: return "FATAL";
            case INVALID_LICENSE: return "INVALID_LICENSE";
            case LICENSE_UNAVAILABLE: return "LICENSE_UNAVAILABLE";
            case NOISY_DEVICE: return "NOISY_DEVICE";
            case TOO_MANY_BAD_FRAMES: return "TOO_MANY_BAD_FRAMES";
            case INSUFFICIENT_DATA: return "INSUFFICIENT_DATA";
            case HIGH_MEDIAN: return "HIGH_MEDIAN";
            case USELESS_SCRIPT: return "USELESS_SCRIPT";
            case SLF_MISSING: return "SLF_MISSING";
            case GAIN_CHANGE: return "GAIN_CHANGE";
            case BAD_BACKGROUND: return "BAD_BACKGROUND";
            case HIGH_THRESHOLDS: return "HIGH_THRESHOLDS";
            case FINAL_RESULT: return "FINAL_RESULT";
            case CONTINUE: return "CONTINUE";
            case RADIATION_DETECTED: return "RADIATION_DETECTED";
            case NO_RADIATION_DETECTED: return "NO_RADIATION_DETECTED";
            case BAD_MOMENTS: return "BAD_MOMENTS";
            case BACKGROUND_READY: return "BACKGROUND_READY";
            case BACKGROUND_USABLE: return "BACKGROUND_USABLE";
            case MARGINAL_DETECTION: return "MARGINAL_DETECTION";
            case LAST_ERROR_VALUE: return "LAST_ERROR_VALUE";
            default: return "UNKNOWN("+mId+")";
        }
    }

    static {
        GammaPixError[] array = GammaPixError.values();
        // Two constants sharing an id would leave only the later one, in values() order, reachable
        // through fromID.
        for (GammaPixError value: array) idToEnum.put(value.mId, value);
    }

}
