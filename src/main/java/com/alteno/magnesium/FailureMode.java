package com.alteno.magnesium;

/**
 * Why a reading was not taken or failed. Stored in a {@link Failure} by its constant name.
 */
public enum FailureMode {
    UNKNOWN,
    EULA,
    SCREEN_ON,
    BATTERY,
    CAMERA_PERMISSION,
    UI_ACTIVE,
    NO_CAMERA,
    LICENSE_UNAVAILABLE,
    INVALID_LICENSE
}
