/*
 * Lists the reasons a detection can fail, each carrying the display string used in JSON; toString
 * returns that string and fromString maps it back through a table filled once at class load.
 */
package com.alteno.magnesium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*** Reasons why a Detection may fail. */
public enum FailureMode
{
    UI_ACTIVE("ui active"),
    NOISY_DEVICE("noisy"),
    UNKNOWN("unknown"),
    HIGH_MEDIAN("bias mismatch"),
    TOO_MANY_BAD_FRAMES("uncovered"),
    INSUFFICIENT_DATA("insufficient data"),
    LICENSE_UNAVAILABLE("license unavailable"),
    NO_CAMERA("no camera"),
    UNINITIALIZED("uninitialized"),
    BATTERY("battery"),
    INVALID_LICENSE("invalid license"),
    GAIN_CHANGE("gain change"),
    EULA("EULA"),
    CAMERA_PERMISSION("camera permission"),
    SCREEN_ON("screen on");

    private final String name;
    private static final Map<String, FailureMode> stringToEnum = new HashMap<>();

    private static final ArrayList<String> allStrings = new ArrayList<>();

    /**
     * Runs after the constants exist; every display string is distinct, so no table entry is
     * overwritten.
     */
    static
    {
        for (final FailureMode fr : FailureMode.values())
        {
            FailureMode.stringToEnum.put(fr.toString(), fr);
            FailureMode.allStrings.add(fr.toString());
        }
    }

    private FailureMode(String name)
    {
        this.name = name;
    }

    /** Creates a FailureMode from a String */
    public static FailureMode fromString(String name)
    {
        // Matches display strings only, case-sensitively: "noisy" gives NOISY_DEVICE, while
        // "NOISY_DEVICE" gives null.
        return FailureMode.stringToEnum.get(name);
    }

    public static ArrayList<String> getListOfModes(){
        return FailureMode.allStrings;
    }

    @Override
    public String toString()
    {
        return this.name;
    }
}
