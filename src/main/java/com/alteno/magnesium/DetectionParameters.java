/*
 * Holds four immutable double settings and converts them to and from a flat JSON object keyed by
 * the names in JSON_ID. The JSON constructor reads each key and leaves NaN for any key that is
 * missing, null or unreadable. generate() writes a NaN field back as JSON null, so the absent
 * state survives a round trip. equals and hashCode compare the bit patterns of all four values,
 * which keeps the two consistent even when values are NaN.
 */
package com.alteno.magnesium;

import org.json.JSONException;
import org.json.JSONObject;

public final class DetectionParameters implements Submittable {

    //region JSON_ID

    //******************************************************************************************
    //****************************************** JSON_ID ***************************************
    //******************************************************************************************

    private static final class JSON_ID {
        /**
         * These key names are used by both the JSON constructor and generate(), so renaming one
         * changes the accepted input and the produced output together.
         */
        private static final String REDUCTION = "reduction";
        private static final String THRESHOLD = "threshold";
        private static final String THRESHOLD2 = "threshold2";
        private static final String DENSITY_FACTOR = "densityFactor";

        /**
         * Throwing here stops the holder from being created even from inside the enclosing class;
         * it exists only to hold constants.
         */
        private JSON_ID() throws AssertionError {
            throw new AssertionError();
        }
    }
    //endregion

    //region Members

    //******************************************************************************************
    //***************************************** Members ****************************************
    //******************************************************************************************

    private final double mReduction;

    /**
     * Like the other three double fields, NaN here means the value was not supplied, and both
     * generate() and the JSON constructor rely on that convention.
     */
    private final double mThreshold;

    private final double mThreshold2;

    private final double mDensityFactor;
    //endregion

    //region Constructors & Terminators

    //******************************************************************************************
    //************************************** Constructors **************************************
    //******************************************************************************************

    /**
     * Primary constructor for {@link DetectionParameters} class.
     */
    public DetectionParameters(final double reduction,
                               final double threshold,
                               final double threshold2,
                               final double densityFactor) throws IllegalArgumentException {
        // Values are stored as given with no range check; passing NaN marks a field as absent, and
        // generate() then writes it as JSON null.
        mReduction = reduction;
        mThreshold = threshold;
        mThreshold2 = threshold2;
        mDensityFactor = densityFactor;
    }

    /**
     * Factory constructor for {@link DetectionParameters} class.
     */
    public DetectionParameters(final String json) throws IllegalArgumentException {
        // These NaN defaults remain for any key that is missing, null, or never reached because
        // parsing stopped early.
        double reduction = Double.NaN;
        double threshold = Double.NaN;
        double threshold2 = Double.NaN;
        double densityFactor = Double.NaN;
        try {
            final JSONObject jsonObject = new JSONObject(json);
            // isNull is true both when the key is absent and when it maps to JSON null, so either
            // case keeps the NaN default.
            if(!jsonObject.isNull(JSON_ID.REDUCTION)) {
                // getDouble throws JSONException for a value it cannot read as a number; the catch
                // below then ends parsing, so later keys stay NaN while earlier ones keep what was
                // read.
                reduction = jsonObject.getDouble(JSON_ID.REDUCTION);
            }
            if(!jsonObject.isNull(JSON_ID.THRESHOLD)) {
                threshold = jsonObject.getDouble(JSON_ID.THRESHOLD);
            }
            if(!jsonObject.isNull(JSON_ID.THRESHOLD2)) {
                threshold2 = jsonObject.getDouble(JSON_ID.THRESHOLD2);
            }
            if(!jsonObject.isNull(JSON_ID.DENSITY_FACTOR)) {
                densityFactor = jsonObject.getDouble(JSON_ID.DENSITY_FACTOR);
            }
        } catch (final Exception e) {/* no-op */}
        // The fields are assigned once, after the try, because a final field cannot be set inside
        // a block an exception may leave. For example, {"reduction":2,"threshold":"x"} gives
        // reduction 2.0 and leaves the other three NaN.
        mReduction = reduction;
        mThreshold = threshold;
        mThreshold2 = threshold2;
        mDensityFactor = densityFactor;
    }

    //endregion

    //region Accessors

    //******************************************************************************************
    //**************************************** Accessors ***************************************
    //******************************************************************************************

    public double getReduction() {
        return mReduction;
    }

    public double getThreshold() {
        return mThreshold;
    }

    public double getThreshold2() {
        return mThreshold2;
    }

    public double getDensityFactor() {
        return mDensityFactor;
    }

    //endregion

    //region Submittable Overrides

    //******************************************************************************************
    //********************************** Submittable Overrides *********************************
    //******************************************************************************************

    @Override
    public String generate() throws IllegalStateException {
        // Builds a new JSONObject on each call and writes all four keys, so the output contains
        // every key with either a number or null.
        try {
            final JSONObject jsonObject = new JSONObject();
            // org.json's put rejects non-finite doubles with a JSONException, so NaN is mapped to
            // JSONObject.NULL to keep absent values serializable; infinite values are not mapped
            // and end in the catch below.
            if(Double.isNaN(mReduction)) {
                jsonObject.put(JSON_ID.REDUCTION, JSONObject.NULL);
            } else {
                jsonObject.put(JSON_ID.REDUCTION, mReduction);
            }
            if(Double.isNaN(mThreshold)) {
                jsonObject.put(JSON_ID.THRESHOLD, JSONObject.NULL);
            } else {
                jsonObject.put(JSON_ID.THRESHOLD, mThreshold);
            }
            if(Double.isNaN(mThreshold2)) {
                jsonObject.put(JSON_ID.THRESHOLD2, JSONObject.NULL);
            } else {
                jsonObject.put(JSON_ID.THRESHOLD2, mThreshold2);
            }
            if(Double.isNaN(mDensityFactor)) {
                jsonObject.put(JSON_ID.DENSITY_FACTOR, JSONObject.NULL);
            } else {
                jsonObject.put(JSON_ID.DENSITY_FACTOR, mDensityFactor);
            }
            return jsonObject.toString();
        } catch (final JSONException e) {
            e.printStackTrace();
            // The checked JSONException is rethrown as an unchecked IllegalStateException carrying
            // its text, so callers of generate() need no try block.
            throw new IllegalStateException(e.toString());
        }
    }

    //endregion

    //region Object Overrides

    //******************************************************************************************
    //************************************** Object Overrides **********************************
    //******************************************************************************************

    @Override
    public int hashCode() {
        // Combines the four bit patterns with the usual 31-multiplier scheme; objects that are
        // equal by equals() have identical bit patterns and therefore equal hashes.
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(mDensityFactor);
        // XOR of the high and low 32 bits folds the 64-bit pattern into an int; for example, 1.0
        // has bits 0x3FF0000000000000 and folds to 0x3FF00000.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mReduction);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mThreshold);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mThreshold2);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * Each field is compared through Double.doubleToLongBits rather than ==, so two NaN values
     * count as equal, matching hashCode, while 0.0 and -0.0 count as different.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DetectionParameters other = (DetectionParameters) obj;
        if (Double.doubleToLongBits(mDensityFactor) != Double
                .doubleToLongBits(other.mDensityFactor)) {
            return false;
        }
        if (Double.doubleToLongBits(mReduction) != Double.doubleToLongBits(other.mReduction)) {
            return false;
        }
        if (Double.doubleToLongBits(mThreshold) != Double.doubleToLongBits(other.mThreshold)) {
            return false;
        }
        if (Double.doubleToLongBits(mThreshold2) != Double.doubleToLongBits(other.mThreshold2)) {
            return false;
        }
        return true;
    }

    //endregion

}
