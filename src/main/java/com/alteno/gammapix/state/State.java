package com.alteno.gammapix.state;

/**
 * The states of StateMachine; messages carry them as ordinals.
 */
public enum State
{
    UNKNOWN,
    START,
    GET_LIBRARY,
    COUNTDOWN,
    MEASURE,
    BAD_FRAMES,
    USER_INTERRUPTED,
    FINISH_EARLY,
    ANALYZING,
    COMPLETE,
    MEASURE_ERROR,
    MEASURE_ERROR_MORE
}
