/*
 * Holds one immutable dose-rate reading: a value with its min, max, unit, source and a
 * ResultPresented value. It converts the reading to and from a flat JSON object keyed by JSON_ID.
 * The JSON constructor leaves NaN for missing, null or unreadable numbers and null for strings and
 * the ResultPresented value. generate() writes those absent markers back as JSON null. equals and
 * hashCode cover all six fields, comparing doubles by bit pattern.
 */
package com.alteno.magnesium;

import org.json.JSONException;
import org.json.JSONObject;

public final class DoseRateSensor implements Submittable {

    //region JSON_ID

    //******************************************************************************************
    //****************************************** JSON_ID ***************************************
    //******************************************************************************************

    private static final class JSON_ID {
        /**
         * These key names are shared by the JSON constructor and generate(); renaming one changes
         * both the accepted input and the produced output.
         */
        private static final String RESULT_PRESENTED = "resultPresented";
        private static final String UNIT = "unit";
        private static final String SOURCE = "source";
        private static final String VALUE = "value";
        private static final String MIN = "min";
        private static final String MAX = "max";

        /**
         * Throwing here prevents any instance of this constants holder, even from inside the
         * enclosing class.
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

    private final ResultPresented mResultPresented;

    private final String mUnit;

    private final String mSource;

    /**
     * mValue, mMin and mMax use NaN to mean absent, while mUnit, mSource and mResultPresented use
     * null.
     */
    private final double mValue;

    private final double mMin;

    private final double mMax;

    //endregion

    //region Constructors & Terminators

    //******************************************************************************************
    //************************************** Constructors **************************************
    //******************************************************************************************

    /**
     * Primary constructor for {@link DoseRateSensor} class.
     */
    public DoseRateSensor(final String unit,
                          final double min,
                          final double max,
                          final double value,
                          final String source,
                          final ResultPresented resultPresented) throws IllegalArgumentException {
        // The parameter order (unit, min, max, value, source, resultPresented) differs from the
        // field declaration order, so callers passing three doubles by position must follow this
        // signature.
        mUnit = unit;
        mMin = min;
        mMax = max;
        mValue = value;
        mSource = source;
        mResultPresented = resultPresented;
    }

    /**
     * Factory constructor for {@link DoseRateSensor} class.
     */
    public DoseRateSensor(final String json) throws IllegalArgumentException {
        // These defaults, null for the objects and NaN for the doubles, remain for any key that is
        // missing, null, or not reached after an earlier read threw.
        String unit = null;
        String source = null;
        ResultPresented resultPresented = null;
        double value = Double.NaN;
        double min = Double.NaN;
        double max = Double.NaN;
        try {
            final JSONObject jsonObject = new JSONObject(json);
            // isNull is true for both an absent key and an explicit JSON null, so either case
            // keeps the default.
            if(!jsonObject.isNull(JSON_ID.UNIT)) {
                unit = jsonObject.getString(JSON_ID.UNIT);
            }
            if(!jsonObject.isNull(JSON_ID.SOURCE)) {
                source = jsonObject.getString(JSON_ID.SOURCE);
            }
            // Reads run in the order unit, source, value, max, min, resultPresented; a failure at
            // one step leaves every later field at its default.
            if(!jsonObject.isNull(JSON_ID.VALUE)) {
                value = jsonObject.getDouble(JSON_ID.VALUE);
            }
            if(!jsonObject.isNull(JSON_ID.MAX)) {
                max = jsonObject.getDouble(JSON_ID.MAX);
            }
            if(!jsonObject.isNull(JSON_ID.MIN)) {
                min = jsonObject.getDouble(JSON_ID.MIN);
            }
            if(!jsonObject.isNull(JSON_ID.RESULT_PRESENTED)) {
                // The result of ResultPresented.fromString is stored as it is; if the key holds a
                // non-string or fromString throws, the catch below ends parsing with the five
                // earlier fields already read.
                resultPresented = ResultPresented.fromString(jsonObject
                        .getString(JSON_ID.RESULT_PRESENTED));
            }
        } catch (final Exception e) {/* no-op */}
        // Assigned once after the try because final fields cannot be set inside a block an
        // exception may leave.
        mUnit = unit;
        mMin = min;
        mMax = max;
        mValue = value;
        mSource = source;
        mResultPresented = resultPresented;
    }

    //endregion

    //region Accessors

    //******************************************************************************************
    //**************************************** Accessors ***************************************
    //******************************************************************************************

    public ResultPresented getResultPresented() {
        return mResultPresented;
    }
    public double getValue() {
        return mValue;
    }
    public double getMin() {
        return mMin;
    }
    public double getMax() {
        return mMax;
    }
    public String getUnit() {
        return mUnit;
    }
    public String getSource() {
        return mSource;
    }

    //endregion

    //region Submittable Overrides

    //******************************************************************************************
    //********************************** Submittable Overrides *********************************
    //******************************************************************************************

    @Override
    public String generate() throws IllegalStateException {
        // Builds a new JSONObject on each call and writes all six keys, each with a value or null.
        try {
            final JSONObject jsonObject = new JSONObject();
            if(mResultPresented != null) {
                // Written as toString(), so reading it back through the JSON constructor depends
                // on ResultPresented.fromString accepting that same text.
                jsonObject.put(JSON_ID.RESULT_PRESENTED, mResultPresented.toString());
            } else {
                jsonObject.put(JSON_ID.RESULT_PRESENTED, JSONObject.NULL);
            }
            if(mUnit != null) {
                jsonObject.put(JSON_ID.UNIT, mUnit);
            } else {
                jsonObject.put(JSON_ID.UNIT, JSONObject.NULL);
            }
            if(mSource != null) {
                jsonObject.put(JSON_ID.SOURCE, mSource);
            } else {
                jsonObject.put(JSON_ID.SOURCE, JSONObject.NULL);
            }
            // org.json's put rejects non-finite doubles with a JSONException, so NaN is replaced
            // by JSONObject.NULL; an infinite value is not replaced and ends in the catch below.
            if(Double.isNaN(mValue)) {
                jsonObject.put(JSON_ID.VALUE, JSONObject.NULL);
            } else {
                jsonObject.put(JSON_ID.VALUE, mValue);
            }
            if(Double.isNaN(mMin)) {
                jsonObject.put(JSON_ID.MIN, JSONObject.NULL);
            } else {
                // Boxing routes this through put(String, Object) rather than put(String, double);
                // for a finite value the written number is the same.
                jsonObject.put(JSON_ID.MIN, Double.valueOf(mMin));
            }
            if(Double.isNaN(mMax)) {
                jsonObject.put(JSON_ID.MAX, JSONObject.NULL);
            } else {
                jsonObject.put(JSON_ID.MAX, mMax);
            }
            return jsonObject.toString();
        } catch (final JSONException e) {
            e.printStackTrace();
            // The checked JSONException is rethrown as an unchecked IllegalStateException with its
            // text, so callers of generate() need no try block.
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
        // Uses the 31-multiplier scheme, mixing folded double bit patterns with the hashes of the
        // object fields; null objects add 0.
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(mMax);
        // XOR of the upper and lower 32 bits folds the 64-bit pattern of the double into an int.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mMin);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result
                + ((mResultPresented == null) ? 0 : mResultPresented.hashCode());
        result = prime * result + ((mSource == null) ? 0 : mSource.hashCode());
        result = prime * result + ((mUnit == null) ? 0 : mUnit.hashCode());
        temp = Double.doubleToLongBits(mValue);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * Doubles are compared through doubleToLongBits, so two NaN readings are equal, matching
     * hashCode, while 0.0 and -0.0 differ.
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
        final DoseRateSensor other = (DoseRateSensor) obj;
        if (Double.doubleToLongBits(mMax) != Double.doubleToLongBits(other.mMax)) {
            return false;
        }
        if (Double.doubleToLongBits(mMin) != Double.doubleToLongBits(other.mMin)) {
            return false;
        }
        // The ResultPresented values are compared by identity, so they match only if both refer to
        // the same instance or both are null.
        if (mResultPresented != other.mResultPresented) {
            return false;
        }
        if (mSource == null) {
            if (other.mSource != null) {
                return false;
            }
        } else if (!mSource.equals(other.mSource)) {
            return false;
        }
        if (mUnit == null) {
            if (other.mUnit != null) {
                return false;
            }
        } else if (!mUnit.equals(other.mUnit)) {
            return false;
        }
        if (Double.doubleToLongBits(mValue) != Double.doubleToLongBits(other.mValue)) {
            return false;
        }
        return true;
    }

    //endregion

}
