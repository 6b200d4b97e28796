/*
 * The two unit systems for dose rates, with a locale-based default and a lookup from unit labels.
 */
package com.alteno.gammapix;

import java.util.Locale;

public enum RadiationUnit {
    SIEVERTS, RADS;


    public static RadiationUnit getDefault(Locale locale) {
        String country = locale.getCountry();

        // imperial usage primarily in the United States, Liberia, Myanmar
        if("US".equals(country) || "LR".equals(country) || "MM".equals(country))
            return RADS;
        else
            return SIEVERTS;
    }

    /**
     * Matching is exact and case-sensitive: mR/hr and mrad/hr both give RADS, unknown labels give
     * null, and a null label throws NullPointerException.
     */
    public static RadiationUnit parse(String match) {
        switch(match) {
            case "mrad/hr": return RADS;
            case "mSv/hr": return SIEVERTS;
            case "mR/hr": return RADS;
            default: return null;
        }
    }
}
