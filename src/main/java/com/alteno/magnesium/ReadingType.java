package com.alteno.magnesium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * All the different types of readings.  These can be converted between their string name, their id
 * number and the enumerated constant.
 */
public enum ReadingType {

    /**
     * Names and ids must each be unique. A duplicate would overwrite an earlier entry in the
     * look-up tables, and only the later constant would be found. Ids are looked up from mId, not
     * from ordinal().
     */
    THREE_STAGE("3_Stage", 0),
    WAKE_AND_TAKE("W&T", 1),
    REMOTE_CONTROL("RC", 2),
    RAPID_FIRE("RapidFire", 3),
    PING("Ping", 4),
    SINGLE_STAGE_MEGAPIXELS("Single_Stage_Megapixels", 5),
    SINGLE_STAGE_SECS("Single_Stage_Secs", 6),
    INITIALIZATION("Initialization", 7),
    WAKE_AND_TAKE_RAPID_FIRE("W&T_RapidFire", 8),
    AUGMENT_BACKGROUND("Augment_Background", 9),
    ACCUMULATE("Accumulation", 10),
    UNKNOWN("Unknown",11);


    /** An internal look-up table to convert the string names to their enumerated constants. */
    private static final Map<String, ReadingType> stringToEnum = new HashMap<>();


    /** An internal look-up table to get all possible string names. */
    private static final ArrayList<String> allStrings = new ArrayList<>();


    /** An internal look-up table to convert the ids to their enumerated constants. */
    private static final Map<Integer, ReadingType> idToEnum = new HashMap<>();


    /* Statically update the look-up tables. */
    static {

        // Enum constants are built before the other static fields, so the constructor cannot fill
        // these tables. They are filled here, after the maps above have been initialised.
        for( ReadingType type : ReadingType.values()) {
            stringToEnum.put(type.mName, type);
            idToEnum.put(type.mId, type);
            allStrings.add(type.toString());
        }

    }


    /**
     * Look-up the enumerated constant from the corresponding string name.
     * @param name The type's string name to find
     * @return The enumerated constant associated with the string name
     *          or null if not found.
     */
    public static ReadingType fromString(final String name) {
        // Exact, case-sensitive match. Unknown names return null, not UNKNOWN.
        return stringToEnum.get(name);
    }


    /**
     * Look-up the enumerated constant from the corresponding id number.
     * @param id The type's id number to find
     * @return The enumerated constant associated with the id number
     *          or null if not found.
     */
    public static ReadingType fromID(final int id) {
        // Ids outside 0 to 11 return null.
        return idToEnum.get(id);
    }


    /**
     * The entire set of unique string identifiers.
     */
    public static ArrayList<String> getListOfModes() {

        // Returns the shared internal list in declaration order. Changes a caller makes to it are
        // seen by every later caller.
        return allStrings;
    }


    /** The type's string name. */
    private final String mName;

    /** The type's id number. */
    private final int mId;


    /** A private constructor. */
    ReadingType(final String name, final int id) {
        mName = name;
        mId = id;
    }


    /**
     * Get the type's string name.
     * @return The string name.
     */
    public String toString() {
        return mName;
    }


    /**
     * Get the type's id number.
     * @return The id number.
     */
    public int toID() { return mId; }

}
