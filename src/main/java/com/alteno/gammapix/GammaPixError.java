/*
 * Maps the integer status codes returned by the GammaPix calls to named constants and back. Each
 * constant stores its code in mId, and a static block runs once after every constant exists. That
 * block copies each constant into a SparseArray keyed by its code; fromID reads this table and
 * getArray hands out a copy of it. The codes fall in separate ranges (0–25, 64–66, 320–331, 384,
 * 450–456 and 511), and isFatal compares a code against the FATAL constant's code.
 * GammaPixInterfaceLogger uses fromID to turn the int results of most calls into readable names.
 */
package com.alteno.gammapix;

import android.util.SparseArray;

/*
 * Possible return values from GammaPix calls.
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

    /**
     * Codes jump here from 25 to 64, and below to 320. Any check on ranges, such as isFatal,
     * depends on these exact values, so a new constant needs a code chosen with that comparison in
     * mind.
     */
    STATE(64),
    NEED_TO_REGISTER(65),
    SYSTEM_NOT_INITIALIZED(66),

    /**
     * 0x140 is 320, and isFatal uses this code as its threshold.
     */
    FATAL(0x140),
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

    /**
     * 0x180 is 384, and the block below runs from 0x1C2 (450) to 0x1C8 (456). All of these are
     * above 320, so isFatal returns true for them as well.
     */
    FINAL_RESULT(0x180),
    CONTINUE(0x1C2),
    RADIATION_DETECTED(0x1C3),
    NO_RADIATION_DETECTED(0x1C4),
    BACKGROUND_READY(0x1C5),
    BACKGROUND_USABLE(0x1C6),
    MARGINAL_DETECTION(0x1C7),
    BAD_MOMENTS(0x1C8),


    LAST_ERROR_VALUE(0x1FF);

    /**
     * Only the static block below fills this table, not the constructor: enum constants are
     * created before this field is assigned, so the constructor could not reach it. Nothing writes
     * to it after class initialization.
     */
    private static final SparseArray<GammaPixError> idToEnum = new SparseArray<GammaPixError>();

    static {
        // If two constants ever shared a code, put would keep the one declared later, and fromID
        // would return only that one.
        for (GammaPixError value : values())
            idToEnum.put(value.toId(), value);
    }

    private final int mId;

    GammaPixError(int id)
    {
        this.mId = id;
    }

    /**
     * Returns null for a code with no constant, e.g. fromID(30) or fromID(-1), because
     * SparseArray.get yields null when the key is absent. Callers that concatenate the result, as
     * the logger does, then print "null".
     */
    public static GammaPixError fromID(final int id)
    {
        return idToEnum.get(id);
    }

    /**
     * Returns a clone, so a caller that adds or removes entries changes only its copy and not the
     * table fromID uses.
     */
    public static SparseArray<GammaPixError> getArray()
    {
        return idToEnum.clone();
    };

    /**
     * Spells out each name by hand. The names match the declared identifiers, so the output equals
     * the default enum toString for every current constant.
     */
    public String toString() {
        switch (this) {
            case STATUS_NORMAL:
                return "STATUS_NORMAL";
            case NO_RESULT_YET:
                return "NO_RESULT_YET";
            case UNSUPPORTED_OPTION:
                return "UNSUPPORTED_OPTION";
            case INVALID_VALUE:
                return "INVALID_VALUE";
            case SYSTEM_ALREADY_INITIALIZED:
                return "SYSTEM_ALREADY_INITIALIZED";
            case MISSING_OPTIONS:
                return "MISSING_OPTIONS";
            case FILE_NOT_FOUND:
                return "FILE_NOT_FOUND";
            case DIMENSION_MISMATCH:
                return "DIMENSION_MISMATCH";
            case ACTION_FAILED:
                return "ACTION_FAILED";
            case FRAME_NOT_DARK:
                return "FRAME_NOT_DARK";
            case OUT_OF_MEMORY:
                return "OUT_OF_MEMORY";
            case REUSED_FRAME:
                return "REUSED_FRAME";
            case EMPTY_FRAME:
                return "EMPTY_FRAME";
            case UNFORTUNATE_RESULT:
                return "UNFORTUNATE_RESULT";
            case UNSUPPORTED_ACTION:
                return "UNSUPPORTED_ACTION";
            case NULL_ARGUMENT:
                return "NULL_ARGUMENT";
            case UPDATE_NOT_NEEDED:
                return "UPDATE_NOT_NEEDED";
            case REGISTRATION_UPDATED_DEFAULT:
                return "REGISTRATION_UPDATED_DEFAULT";
            case DARK_MISSING_ZERO:
                return "DARK_MISSING_ZERO";
            case FITS_INPUT_FAILURE:
                return "FITS_INPUT_FAILURE";
            case DARK_MISSING_BIAS:
                return "DARK_MISSING_BIAS";
            case INVALID_OPTIONS:
                return "INVALID_OPTIONS";
            case VALUE_UPDATED:
                return "VALUE_UPDATED";
            case EMPTY_NODE:
                return "EMPTY_NODE";
            case REGISTRATION_UPDATED_CALIBRATED:
                return "REGISTRATION_UPDATED_CALIBRATED";
            case FRAME_TOO_DARK:
                return "FRAME_TOO_DARK";
            case STATE:
                return "STATE";
            case NEED_TO_REGISTER:
                return "NEED_TO_REGISTER";
            case SYSTEM_NOT_INITIALIZED:
                return "SYSTEM_NOT_INITIALIZED";
            case FATAL:
                return "FATAL";
            case INVALID_LICENSE:
                return "INVALID_LICENSE";
            case LICENSE_UNAVAILABLE:
                return "LICENSE_UNAVAILABLE";
            case NOISY_DEVICE:
                return "NOISY_DEVICE";
            case TOO_MANY_BAD_FRAMES:
                return "TOO_MANY_BAD_FRAMES";
            case INSUFFICIENT_DATA:
                return "INSUFFICIENT_DATA";
            case HIGH_MEDIAN:
                return "HIGH_MEDIAN";
            case USELESS_SCRIPT:
                return "USELESS_SCRIPT";
            case SLF_MISSING:
                return "SLF_MISSING";
            case GAIN_CHANGE:
                return "GAIN_CHANGE";
            case BAD_BACKGROUND:
                return "BAD_BACKGROUND";
            case HIGH_THRESHOLDS:
                return "HIGH_THRESHOLDS";
            case FINAL_RESULT:
                return "FINAL_RESULT";
            case CONTINUE:
                return "CONTINUE";
            case RADIATION_DETECTED:
                return "RADIATION_DETECTED";
            case NO_RADIATION_DETECTED:
                return "NO_RADIATION_DETECTED";
            case BACKGROUND_READY:
                return "BACKGROUND_READY";
            case BACKGROUND_USABLE:
                return "BACKGROUND_USABLE";
            case MARGINAL_DETECTION:
                return "MARGINAL_DETECTION";
            case BAD_MOMENTS:
                return "BAD_MOMENTS";
            case LAST_ERROR_VALUE:
                return "LAST_ERROR_VALUE";
        }
        // Java needs a return after a switch with no default. Every current constant has a case,
        // so this line is reached only if a constant is added without one.
        return "UNKNOWN(" + mId + ")";
    }


    /**
     * True only for codes strictly above 320. FATAL itself gives false and INVALID_LICENSE (321)
     * gives true. The higher blocks also give true, e.g. RADIATION_DETECTED (0x1C3 = 451) and
     * LAST_ERROR_VALUE (511), while codes 0–66 give false.
     */
    public boolean isFatal() {
        return mId > GammaPixError.FATAL.toId();
    }

    /**
     * Returns the code given in the declaration, which is the key fromID looks up. It is not the
     * ordinal: STATE has ordinal 26 but code 64.
     */
    public int toId() {
        return mId;
    }
}
