/*
 * Names the states that StateImpl objects wrap and compare by identity and ordinal.
 */
package com.alteno.gammapix.state;

public enum State
{
    ANALYZING,
    BAD_FRAMES,
    COMPLETE,
    COUNTDOWN,
    EXPLAIN,
    FINISH_EARLY,
    GAIN_CHANGE,
    GET_LIBRARY,
    INSPECT_CARGO,
    MEASURE,
    MEASURE_ERROR,
    MEASURE_ERROR_MORE,
    START,
    UNKNOWN,
    USER_INTERRUPTED;
}
