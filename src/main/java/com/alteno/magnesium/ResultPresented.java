/*
 * Maps each result constant to the display string it reads and writes, with a reverse lookup from
 * that string back to the constant.
 */
package com.alteno.magnesium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public enum ResultPresented {

    CLEAR("Clear"),
    ALARM("Alarm"),
    UNCLEAR("Unclear"),
    BAD_MOMENTS("FalsePositive");

    private final String mName;
    private static final Map<String, ResultPresented> stringToEnum = new HashMap<>();
    private static final ArrayList<String> allStrings = new ArrayList<>();

    static {
        for (ResultPresented key : values()) {
            stringToEnum.put(key.toString(), key);
            allStrings.add(key.toString());
        }
    }

    ResultPresented(final String name) {
        mName = name;
    }

    /**
     * Matches the display string exactly, such as "FalsePositive" for BAD_MOMENTS, and returns
     * null for unknown input.
     */
    public static ResultPresented fromString(String symbol) {
        return stringToEnum.get(symbol);
    }

    public static ArrayList<String> getListOfModes() {
        return allStrings;
    }

    @Override
    public String toString() {
        return mName;
    }

}
