/*
 * Integer codes for actions, with a method that maps each code to a readable name.
 */
package com.alteno.gammapix;

class GammaPixAction {
    public static final int NONE = 0;
    public static final int REINTIALIZATION_REQUIRED = 1;
    public static final int CLEAR_REFLECTION_DATA = 2;
    public static final int HIGHEST_VALUE = 3;

    public static String toString(int code) {
        switch (code) {
            case NONE: return "NONE";
            case REINTIALIZATION_REQUIRED: return "REINITIALIZATION_REQUIRED";
            case CLEAR_REFLECTION_DATA: return "CLEAR_REFLECTION_DATA";
            case HIGHEST_VALUE: return "HIGHEST_VALUE";
        }

        // An unknown code gives, for example, "INVALID(7)" for 7.
        return "INVALID".concat("(").concat(Integer.toString(code)).concat(")");
    }
}
