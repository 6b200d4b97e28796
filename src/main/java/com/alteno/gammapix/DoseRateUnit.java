/*
 * Converts dose-rate values between six units, sieverts and rads, each at base, milli and micro
 * scale. Each constant overrides all six abstract conversions, so a value in unit X becomes unit Y
 * through X.toY(value). Within a family, values scale by a thousand or a million; between the
 * sievert and rad families they scale by the shared factor of 114. Display text comes from getUnit
 * for a bare symbol or from toString(Context) for a localized per-hour label, while plain toString
 * throws.
 */
package com.alteno.gammapix;

import android.content.Context;

public enum DoseRateUnit
{

    SIEVERTS
            {
                @Override
                public float toSieverts(float doseRate)
                {
                    return doseRate;
                }

                @Override
                public float toRads(float doseRate)
                {
                    return doseRate * NUMBER_SIEVERTS_IN_RAD;
                }

                @Override
                public float toMilliSieverts(float doseRate)
                {
                    return doseRate * THOUSAND;
                }

                @Override
                public float toMilliRads(float doseRate)
                {
                    // For example, 0.5 Sv gives 0.5 × 114 × 1000 = 57000 mrad.
                    return doseRate * NUMBER_SIEVERTS_IN_RAD * THOUSAND;
                }

                @Override
                public float toMicroSieverts(float doseRate)
                {
                    return doseRate * MILLION;
                }

                @Override
                public float toMicroRads(float doseRate)
                {
                    return doseRate * NUMBER_SIEVERTS_IN_RAD * MILLION;
                }
            },

    MILLISIEVERTS
            {
                @Override
                public float toSieverts(float doseRate)
                {
                    return doseRate / THOUSAND;
                }

                @Override
                public float toRads(float doseRate)
                {
                    // Multiplies before dividing, so 2 mSv becomes 228 and then 0.228 rad.
                    return doseRate * NUMBER_SIEVERTS_IN_RAD / THOUSAND;
                }

                @Override
                public float toMilliSieverts(float doseRate)
                {
                    return doseRate;
                }

                @Override
                public float toMilliRads(float doseRate)
                {
                    return doseRate * NUMBER_SIEVERTS_IN_RAD;
                }

                @Override
                public float toMicroSieverts(float doseRate)
                {
                    return doseRate * THOUSAND;
                }

                @Override
                public float toMicroRads(float doseRate)
                {
                    // 2 mSv gives 2 × 114 × 1000 = 228000 µrad. Float keeps only about seven
                    // significant digits, so large results can be rounded.
                    return doseRate * NUMBER_SIEVERTS_IN_RAD * THOUSAND;
                }
            },

    MICROSIEVERTS
            {
                @Override
                public float toSieverts(float doseRate)
                {
                    return doseRate / MILLION;
                }

                @Override
                public float toRads(float doseRate)
                {
                    // 500000 µSv × 114 is 5.7e7, and dividing by a million gives 57 rad.
                    return doseRate * NUMBER_SIEVERTS_IN_RAD / MILLION;
                }

                @Override
                public float toMilliSieverts(float doseRate)
                {
                    return doseRate / THOUSAND;
                }

                @Override
                public float toMilliRads(float doseRate)
                {
                    return doseRate * NUMBER_SIEVERTS_IN_RAD / THOUSAND;
                }

                @Override
                public float toMicroSieverts(float doseRate)
                {
                    return doseRate;
                }

                @Override
                public float toMicroRads(float doseRate)
                {
                    return doseRate * NUMBER_SIEVERTS_IN_RAD;
                }
            },

    RADS
            {
                @Override
                public float toSieverts(float doseRate)
                {
                    // Divides by 114, the inverse of SIEVERTS.toRads, so 57 rad gives 0.5 Sv.
                    return doseRate / NUMBER_SIEVERTS_IN_RAD;
                }

                @Override
                public float toRads(float doseRate)
                {
                    return doseRate;
                }

                @Override
                public float toMilliSieverts(float doseRate)
                {
                    // Divides before scaling up: 57 rad / 114 = 0.5, and multiplying by 1000 gives
                    // 500 mSv.
                    return doseRate / NUMBER_SIEVERTS_IN_RAD * THOUSAND;
                }

                @Override
                public float toMilliRads(float doseRate)
                {
                    return doseRate * THOUSAND;
                }

                @Override
                public float toMicroSieverts(float doseRate)
                {
                    return doseRate / NUMBER_SIEVERTS_IN_RAD * MILLION;
                }

                @Override
                public float toMicroRads(float doseRate)
                {
                    return doseRate * MILLION;
                }
            },

    MILLIRADS
            {
                @Override
                public float toSieverts(float doseRate)
                {
                    // Two divisions in turn: 114000 mrad / 114 = 1000, then dividing by 1000 gives
                    // 1 Sv.
                    return doseRate / NUMBER_SIEVERTS_IN_RAD / THOUSAND;
                }

                @Override
                public float toRads(float doseRate)
                {
                    return doseRate / THOUSAND;
                }

                @Override
                public float toMilliSieverts(float doseRate)
                {
                    return doseRate / NUMBER_SIEVERTS_IN_RAD;
                }

                @Override
                public float toMilliRads(float doseRate)
                {
                    return doseRate;
                }

                @Override
                public float toMicroSieverts(float doseRate)
                {
                    // 228 mrad / 114 = 2, and multiplying by 1000 gives 2000 µSv.
                    return doseRate / NUMBER_SIEVERTS_IN_RAD * THOUSAND;
                }

                @Override
                public float toMicroRads(float doseRate)
                {
                    return doseRate * THOUSAND;
                }
            },

    MICRORADS
            {
                @Override
                public float toSieverts(float doseRate)
                {
                    return doseRate / NUMBER_SIEVERTS_IN_RAD / MILLION;
                }

                @Override
                public float toRads(float doseRate)
                {
                    return doseRate / MILLION;
                }

                @Override
                public float toMilliSieverts(float doseRate)
                {
                    // 114000 µrad / 114 = 1000, then dividing by 1000 gives 1 mSv.
                    return doseRate / NUMBER_SIEVERTS_IN_RAD / THOUSAND;
                }

                @Override
                public float toMilliRads(float doseRate)
                {
                    return doseRate / THOUSAND;
                }

                @Override
                public float toMicroSieverts(float doseRate)
                {
                    // Both units share the micro prefix, so only the family factor applies: 228
                    // µrad gives 2 µSv.
                    return doseRate / NUMBER_SIEVERTS_IN_RAD;
                }

                @Override
                public float toMicroRads(float doseRate)
                {
                    return doseRate;
                }
            };

    /**
     * The only factor between the two families. Sievert-to-rad methods multiply by it and
     * rad-to-sievert methods divide by it, so changing it alters every cross-family conversion in
     * both directions. Conversions within a family use only THOUSAND and MILLION.
     */
    private static final float NUMBER_SIEVERTS_IN_RAD = 114.0f;
    private static final float THOUSAND = 1E3f;
    private static final float MILLION = 1E6f;

    /**
     * Each conversion takes a value in this constant's unit and returns it in the named unit. A
     * same-unit conversion returns its input unchanged.
     */
    public abstract float toSieverts(float doseRate);

    public abstract float toRads(float doseRate);

    public abstract float toMilliSieverts(float doseRate);

    public abstract float toMilliRads(float doseRate);

    public abstract float toMicroSieverts(float doseRate);

    public abstract float toMicroRads(float doseRate);

    /**
     * Any implicit string conversion of a unit, such as string concatenation or String.valueOf,
     * therefore throws IllegalStateException. Use getUnit or toString(Context) for display; name()
     * still returns the constant name.
     */
    @Override
    @Deprecated
    public String toString()
    {
        throw new IllegalStateException("toString mustn't be called on this class");
    }

    /**
     * The unit's symbol without the time, e.g. "mSv".
     */
    public String getUnit()
    {
        switch (this)
        {
            case SIEVERTS:
                return "Sv";
            case MILLISIEVERTS:
                return "mSv";
            case MICROSIEVERTS:
                return "\u00b5Sv";
            case RADS:
                return "rad";
            case MILLIRADS:
                return "mrad";
            case MICRORADS:
                return "\u00b5rad";
        }

        // No current constant reaches this line. A switch statement with no default still needs a
        // return after it for the method to compile.
        return null;
    }

    public String toString(Context context)
    {
        // With a null context no resource can be read, so the method returns null, and callers
        // must handle a null label.
        if (null != context)
        {
            switch (this)
            {
                case SIEVERTS:
                    return context.getString(R.string.unit_sieverts_per_hour);
                case MILLISIEVERTS:
                    return context.getString(R.string.unit_msieverts_per_hour);
                case MICROSIEVERTS:
                    return context.getString(R.string.unit_usieverts_per_hour);
                case RADS:
                    return context.getString(R.string.unit_rad_per_hour);
                case MILLIRADS:
                    return context.getString(R.string.unit_mrad_per_hour);
                case MICRORADS:
                    return context.getString(R.string.unit_urad_per_hour);
            }
        }

        return null;
    }
}
