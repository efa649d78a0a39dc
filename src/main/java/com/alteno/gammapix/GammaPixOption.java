/*
 * Maps a native option key to a readable name for logging, with a numeric fallback for unknown
 * keys.
 */
package com.alteno.gammapix;

/**
 * Names of the native library's option keys, for log messages.
 */
public final class GammaPixOption {

    /**
     * Not instantiable; only the static lookup is used.
     */
    private GammaPixOption() {
    }

    public static String toString(int option) {
        switch (option) {
            case 7: return "CALIBRATE";
            case 1089: return "WIDTH";
            case 1090: return "HEIGHT";
            case 1096: return "PIXEL_RATIO";
            case 1283: return "MANUFACTURER";
            case 1284: return "MODEL";
            case 1285: return "CAMERA";
            case 1290: return "PIXEL_FORMAT";
            case 2560: return "SCRIPT";
            case 2561: return "SCRIPT_OPTIONS";
            case 3073: return "CALIBRATION";
            // Unlisted keys still log readably: 42 gives "OPTION(42)".
            default: return "OPTION(" + option + ")";
        }
    }
}
