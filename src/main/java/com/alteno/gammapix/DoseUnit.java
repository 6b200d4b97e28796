/*
 * Converts a dose value between six units, three sievert-based and three rad-based, and gives each
 * unit a localized display name. Each enum constant overrides all six abstract conversion methods,
 * scaling by powers of 1000 within a family and by a fixed factor of 114 rads per sievert between
 * families. The constant is the source unit and the method is the target unit, so
 * MILLISIEVERTS.toMicroRads(x) reads x as millisieverts. Display text comes only from
 * toString(Context), because the plain toString() throws.
 */
package com.alteno.gammapix;

import android.content.Context;

public enum DoseUnit {
    /**
     * Source unit sieverts: rad results multiply by 114, and the prefixed results multiply by 1000
     * or 1000000.
     */
    SIEVERTS {
        @Override
        public float toMicroRads(float dose) {
            // Example: 0.5 Sv gives 0.5 * 114 * 1000000 = 57000000 microrads.
            return dose * 114 * 1000000.0f;
        }

        @Override
        public float toMicroSieverts(float dose) {
            return dose * 1000000.0f;
        }

        @Override
        public float toMilliRads(float dose) {
            return dose * 114 * 1000.0f;
        }

        @Override
        public float toMilliSieverts(float dose) {
            return dose * 1000.0f;
        }

        @Override
        public float toRads(float dose) {
            return dose * 114;
        }

        @Override
        public float toSieverts(float dose) {
            return dose;
        }
    },

    MILLISIEVERTS {
        @Override
        public float toMicroRads(float dose) {
            return dose * 114 * 1000.0f;
        }

        @Override
        public float toMicroSieverts(float dose) {
            return dose * 1000.0f;
        }

        @Override
        public float toMilliRads(float dose) {
            return dose * 114;
        }

        @Override
        public float toMilliSieverts(float dose) {
            return dose;
        }

        @Override
        public float toRads(float dose) {
            // Multiplies by 114 before dividing by 1000, so 5 mSv gives 570 / 1000 = 0.57 rad.
            return (dose * 114) / 1000.0f;
        }

        @Override
        public float toSieverts(float dose) {
            return dose / 1000.0f;
        }
    },

    MICROSIEVERTS {
        @Override
        public float toMicroRads(float dose) {
            return dose * 114;
        }

        @Override
        public float toMicroSieverts(float dose) {
            return dose;
        }

        @Override
        public float toMilliRads(float dose) {
            return (dose * 114) / 1000.0f;
        }

        @Override
        public float toMilliSieverts(float dose) {
            return dose / 1000.0f;
        }

        @Override
        public float toRads(float dose) {
            return (dose * 114) / 1000000.0f;
        }

        @Override
        public float toSieverts(float dose) {
            return dose / 1000000.0f;
        }
    },

    /**
     * Source unit rads: sievert results divide by 114 first, then scale by 1000 or 1000000.
     */
    RADS {
        @Override
        public float toMicroRads(float dose) {
            return dose * 1000000.0f;
        }

        @Override
        public float toMicroSieverts(float dose) {
            // Example: 57 rad gives (57 / 114) * 1000000 = 500000 microsieverts; when the quotient
            // is not exact in float, its rounding is carried into the scaled result.
            return (dose / 114) * 1000000.0f;
        }

        @Override
        public float toMilliRads(float dose) {
            return dose * 1000.0f;
        }

        @Override
        public float toMilliSieverts(float dose) {
            return (dose / 114) * 1000.0f;
        }

        @Override
        public float toRads(float dose) {
            return dose;
        }

        @Override
        public float toSieverts(float dose) {
            return dose / 114;
        }
    },

    MILLIRADS {
        @Override
        public float toMicroRads(float dose) {
            return dose * 1000.0f;
        }

        @Override
        public float toMicroSieverts(float dose) {
            return (dose / 114) * 1000.0f;
        }

        @Override
        public float toMilliRads(float dose) {
            return dose;
        }

        @Override
        public float toMilliSieverts(float dose) {
            return dose / 114;
        }

        @Override
        public float toRads(float dose) {
            return dose / 1000.0f;
        }

        @Override
        public float toSieverts(float dose) {
            // Example: 2280 mrad gives (2280 / 114) / 1000 = 0.02 Sv.
            return (dose / 114) / 1000.0f;
        }
    },

    MICRORADS {
        @Override
        public float toMicroRads(float dose) {
            return dose;
        }

        @Override
        public float toMicroSieverts(float dose) {
            return dose / 114;
        }

        @Override
        public float toMilliRads(float dose) {
            return dose / 1000.0f;
        }

        @Override
        public float toMilliSieverts(float dose) {
            return (dose / 114) / 1000.0f;
        }

        @Override
        public float toRads(float dose) {
            return dose / 1000000.0f;
        }

        @Override
        public float toSieverts(float dose) {
            return (dose / 114) / 1000000.0f;
        }
    };

    /**
     * Every constant must override all six methods, so adding a unit means a new constant with six
     * overrides plus a case in toString(Context), and adding a target unit means a new abstract
     * method implemented by all six constants.
     */
    public abstract float toMicroRads(float dose);
    public abstract float toMicroSieverts(float dose);
    public abstract float toMilliRads(float dose);
    public abstract float toMilliSieverts(float dose);
    public abstract float toRads(float dose);
    public abstract float toSieverts(float dose);

    private static final float NUMBER_SIEVERTS_IN_RAD = 114;


    private static final float B3 = 1000.0f;
    private static final float B6 = 1000000.0f;

    /**
     * Throws on any implicit string conversion, such as concatenation or String.valueOf on a
     * constant; name() still gives the identifier.
     */
    @Deprecated
    @Override
    public String toString() {
        throw new IllegalStateException("toString mustn't be called on this class");
    }

    /**
     * Returns the string resource for the constant; the switch covers all six constants, so the
     * result is null only when context is null.
     */
    public String toString(Context context) {
        if (context != null) {
            switch (this) {
                case SIEVERTS:
                    return context.getString(R.string.unit_sieverts);
                case MILLISIEVERTS:
                    return context.getString(R.string.unit_msieverts);
                case MICROSIEVERTS:
                    return context.getString(R.string.unit_usieverts);
                case RADS:
                    return context.getString(R.string.unit_rad);
                case MILLIRADS:
                    return context.getString(R.string.unit_mrad);
                case MICRORADS:
                    return context.getString(R.string.unit_urad);
            }
        }

        return null;
    }
}
