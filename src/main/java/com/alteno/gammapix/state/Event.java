/*
 * Names the inputs of the measurement state machine: button presses, camera and frame faults,
 * library and license progress, countdown and analysis outcomes, and lifecycle steps.
 */
package com.alteno.gammapix.state;

/**
 * Events handled by StateMachine. StateMachine switches on ordinals
 * ({@code case 53:} ...), so each constant must keep its position: the comment after it is its
 * ordinal. RESERVED_n only hold a place.
 */
public enum Event
{
    /**
     * Ordinal 0: a constant inserted before this one would renumber every event after it.
     */
    ANALYSIS_FAILED, // 0
    RESERVED_1, // 1
    BACKGROUND_READY, // 2
    RESERVED_3, // 3
    BACKGROUND_USABLE, // 4
    BACK_BUTTON, // 5
    BAD_CAMERA, // 6
    BAD_FRAME, // 7
    RESERVED_8, // 8
    CAMERA_READY, // 9
    CANCEL_BUTTON, // 10
    CLOSE_MANAGERS, // 11
    COUNTDOWN_CANCELLED, // 12
    COUNTDOWN_EXPIRED, // 13
    DIMENSION_MISMATCH, // 14
    DISMISS_BUTTON, // 15
    RESERVED_16, // 16
    RESERVED_17, // 17
    GAIN_CHANGE, // 18
    GAIN_ERROR, // 19
    GOTO_START, // 20
    RESERVED_21, // 21
    INITIALIZE_BUTTON, // 22
    INITIALIZE_LIBRARY, // 23
    INSUFFICIENT_DATA, // 24
    LIBRARY_CREATED, // 25
    LIBRARY_INITIALIZED, // 26
    LICENSE_DONE, // 27
    LOADING, // 28
    RESERVED_29, // 29
    RESERVED_30, // 30
    MEASUREMENT_COMPLETE, // 31
    MORE_BUTTON, // 32
    RESERVED_33, // 33
    RESERVED_34, // 34
    NETWORK_LICENSE_FAILED, // 35
    NETWORK_LICENSE_READY, // 36
    RESERVED_37, // 37
    NOISY_DEVICE, // 38
    RESERVED_39, // 39
    NO_RADIATION_DETECTED, // 40
    PAUSE_BUTTON, // 41
    RADIATION_DETECTED, // 42
    REAL_TIME_BUTTON, // 43
    REGISTERED, // 44
    REGISTERED_UI, // 45
    RESULTS_READY, // 46
    RESERVED_47, // 47
    RESERVED_48, // 48
    RESULTS_UNCLEAR, // 49
    RESUME, // 50
    RESUME_BUTTON, // 51
    SINGLE_STAGE_BUTTON, // 52
    STAGE_COMPLETE, // 53
    START_MEASUREMENT, // 54
    THREE_STAGE_BUTTON, // 55
    UPGRADE_SETTINGS, // 56
    WAKE_AND_TAKE, // 57
    WAKE_AND_TAKE_REAL_TIME, // 58
    /**
     * New events can take a RESERVED name in place or go after PREWARM_STOP; any other insertion
     * or removal shifts the ordinals that the case labels match.
     */
    RESERVED_59, // 59
    RESERVED_60, // 60
    RESERVED_61, // 61
    RESERVED_62, // 62
    RESERVED_63, // 63
    RESERVED_64, // 64
    /**
     * Ordinals 59 to 64 are held empty, so this event is 65, not 59.
     */
    BAD_MOMENTS, // 65
    PREWARM_START, // 66
    /**
     * This is the highest ordinal; with the reserved slots, values().length is 68.
     */
    PREWARM_STOP; // 67
}
