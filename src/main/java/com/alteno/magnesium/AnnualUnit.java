/*
 * Maps seven time units to lowercase display names and back; a static block fills a
 * name-to-constant map and an ordered name list once at class load.
 */
package com.alteno.magnesium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public enum AnnualUnit
{
    SECONDS("seconds"),
    MINUTES("minutes"),
    HOURS("hours"),
    DAYS("days"),
    WEEKS("weeks"),
    MONTHS("months"),
    YEARS("years");
    
    private final String name;

    private static final Map<String, AnnualUnit> stringToEnum = new HashMap<>();
    private static final ArrayList<String> allStrings = new ArrayList<>();
    static // Initialize map from display name to enum constant
    {
        for (AnnualUnit unit : values()) {
            stringToEnum.put(unit.toString(), unit);
            allStrings.add(unit.toString());
        }
    }
    
    private AnnualUnit(String name) {
        this.name = name;
    }

    /**
     * Matches the display name exactly, so "Days", "day" or null give null.
     */
    public static AnnualUnit fromString(String symbol) {
        return stringToEnum.get(symbol);
    }

    /**
     * Returns the same list instance on every call, seconds first and years last.
     */
    public static ArrayList<String> getListOfModes() {
        return allStrings;
    }
    
    @Override
    public String toString()
    {
        return name;
    }

}
