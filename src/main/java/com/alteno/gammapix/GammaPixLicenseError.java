/*
 * Maps the license failure codes 0 to 19 to named constants and back, keeping them apart from the
 * GammaPixError codes. The constructor, the SparseArray lookup filled in the static block, the
 * copying getArray and toString follow the same scheme as GammaPixError. GammaPixInterfaceLogger
 * uses fromID to name the result of getLicenseError.
 */
package com.alteno.gammapix;

import android.util.SparseArray;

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

    // Lookup table
    private static final SparseArray<GammaPixLicenseError> idToEnum
            = new SparseArray<GammaPixLicenseError>();

    // Populate the lookup table on loading time
    static {
        // Here each code equals its constant's ordinal, but the table is keyed by the declared
        // code. Reordering the constants without changing their numbers therefore leaves fromID's
        // answers the same.
        for (GammaPixLicenseError value : values())
            idToEnum.put(value.toId(), value);
    }

    private final int mId;

    GammaPixLicenseError(int id)
    {
        this.mId = id;
    }

    // Convert
    public static GammaPixLicenseError fromID(final int id)
    {
        // Returns null for any code outside 0–19, e.g. fromID(20), because SparseArray.get gives
        // null for an absent key.
        return idToEnum.get(id);
    }

    public static SparseArray<GammaPixLicenseError> getArray()
    {
        // Returns a copy, so edits made by the caller leave the shared table untouched.
        return idToEnum.clone();
    };

    public String toString() {
        switch (this) {
            case NOWHERE:
                return "NOWHERE";
            case TOO_MANY_SLFLESS:
                return "TOO_MANY_SLFLESS";
            case NETWORK_LICENSE_MISMATCH:
                return "NETWORK_LICENSE_MISMATCH";
            case NOW_BEFORE_LAST_ACCESS:
                return "NOW_BEFORE_LAST_ACCESS";
            case NOW_AFTER_END_DATE:
                return "NOW_AFTER_END_DATE";
            case NOW_BEFORE_START_DATE:
                return "NOW_BEFORE_START_DATE";
            case TOO_MUCH_CUMULATIVE_TIME:
                return "TOO_MUCH_CUMULATIVE_TIME";
            case COULD_NOT_READ_INPUT_1:
                return "COULD_NOT_READ_INPUT_1";
            case COULD_NOT_READ_INPUT_2:
                return "COULD_NOT_READ_INPUT_2";
            case HASH_FAILURE:
                return "HASH_FAILURE";
            case LOST_TERMINATOR:
                return "LOST_TERMINATOR";
            case SELF_VALIDATE_FAILED:
                return "SELF_VALIDATE_FAILED";
            case NO_FILE:
                return "NO_FILE";
            case DECRYPTION:
                return "DECRYPTION";
            case NETWORK_LICENSE_NEEDED:
                return "NETWORK_LICENSE_NEEDED";
            case NO_MATCHING_DEVICE:
                return "NO_MATCHING_DEVICE";
            case COMPUTER_MISMATCH:
                return "COMPUTER_MISMATCH";
            case MISSING_SUBLICENSE:
                return "MISSING_SUBLICENSE";
            case NO_SUBLICENSE:
                return "NO_SUBLICENSE";
            case EXECUTABLE_MISMATCH:
                return "EXECUTABLE_MISMATCH";
            default:
                // Every constant has its own case, so this default is reached only by a constant
                // added without one. It then prints the code, e.g. UNKNOWN(20).
                return "UNKNOWN(" + mId + ")";
        }
    }

    public int toId() {
        return mId;
    }
}
