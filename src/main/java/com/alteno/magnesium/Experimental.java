/*
 * Holds five immutable optional strings and converts them to and from a flat JSON object whose
 * keys come from the overridable getJsonField0 to getJsonField4 methods. Subclasses change only
 * those methods, so the same parsing, generate(), equals and hashCode logic serves each key set.
 * The JSON constructor calls those methods while the object is still being built, and dispatch
 * uses the runtime class, so a subclass's keys are the ones read. Absent, null or unreadable
 * values become null fields, which are written back as JSON null.
 */
package com.alteno.magnesium;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Left non-final so subclasses can supply their own key names by overriding the getJsonField
 * methods.
 */
public class Experimental implements Submittable {

    //region Members

    //******************************************************************************************
    //***************************************** Members ****************************************
    //******************************************************************************************

    private final String mField0;

    private final String mField1;

    private final String mField2;

    private final String mField3;

    private final String mField4;

    //endregion

    //region Constructors & Terminators

    //******************************************************************************************
    //************************************** Constructors **************************************
    //******************************************************************************************

    /**
     * Primary constructor for {@link Experimental} class.
     */
    public Experimental(final String field0,
                        final String field1,
                        final String field2,
                        final String field3,
                        final String field4) {
        // Stored as given; null is allowed and means absent, and generate() writes it as JSON
        // null.
        mField0 = field0;
        mField1 = field1;
        mField2 = field2;
        mField3 = field3;
        mField4 = field4;
    }

    /**
     * Factory constructor for {@link Experimental} class.
     */
    public Experimental(final String json) throws IllegalArgumentException {
        // These null defaults remain for any key that is missing, null, or not reached because an
        // earlier read threw.
        String field0 = null;
        String field1 = null;
        String field2 = null;
        String field3 = null;
        String field4 = null;
        try {
            final JSONObject jsonObject = new JSONObject(json);
            // getJsonField0() dispatches on the runtime class even inside this constructor, so an
            // ExperimentalE being built checks key "e0" here, not "field0".
            if(!jsonObject.isNull(getJsonField0())) {
                // If getString throws, the catch below ends parsing; fields read earlier keep
                // their values and later ones stay null.
                field0 = jsonObject.getString(getJsonField0());
            }
            if(!jsonObject.isNull(getJsonField1())) {
                field1 = jsonObject.getString(getJsonField1());
            }
            if(!jsonObject.isNull(getJsonField2())) {
                field2 = jsonObject.getString(getJsonField2());
            }
            if(!jsonObject.isNull(getJsonField3())) {
                field3 = jsonObject.getString(getJsonField3());
            }
            if(!jsonObject.isNull(getJsonField4())) {
                field4 = jsonObject.getString(getJsonField4());
            }
        } catch (final Exception e) {/* no-op */}
        // Assigned once after the try because final fields cannot be set inside a block an
        // exception may leave.
        mField0 = field0;
        mField1 = field1;
        mField2 = field2;
        mField3 = field3;
        mField4 = field4;
    }

    //endregion

    //region Accessors

    //******************************************************************************************
    //**************************************** Accessors ***************************************
    //******************************************************************************************

    public String getJsonField0() {
        // This is the default key for field 0. An override must return the same text on every
        // call, because the constructor and generate() call it separately and must agree. It runs
        // during this class's constructor, before any subclass fields are set, so it must not read
        // subclass state.
        return "field0";
    }
    public String getJsonField1() {
        return "field1";
    }
    public String getJsonField2() {
        return "field2";
    }
    public String getJsonField3() {
        return "field3";
    }
    public String getJsonField4() {
        return "field4";
    }
    public String getField0() {
        return mField0;
    }
    public String getField1() {
        return mField1;
    }
    public String getField2() {
        return mField2;
    }
    public String getField3() {
        return mField3;
    }
    public String getField4() {
        return mField4;
    }

    //endregion

    //region Submittable Overrides

    //******************************************************************************************
    //**************************************** Submittable Overrides ***************************************
    //******************************************************************************************

    @Override
    public String generate() throws IllegalArgumentException {
        // Keys are fetched through the getJsonField methods at call time, so the output uses the
        // runtime class's names, and all five keys are always written.
        try {
            final JSONObject jsonObject = new JSONObject();
            if(mField0 != null) {
                jsonObject.put(getJsonField0(), mField0);
            } else {
                jsonObject.put(getJsonField0(), JSONObject.NULL);
            }
            if(mField1 != null) {
                jsonObject.put(getJsonField1(), mField1);
            } else {
                jsonObject.put(getJsonField1(), JSONObject.NULL);
            }
            if(mField2 != null) {
                jsonObject.put(getJsonField2(), mField2);
            } else {
                jsonObject.put(getJsonField2(), JSONObject.NULL);
            }
            if(mField3 != null) {
                jsonObject.put(getJsonField3(), mField3);
            } else {
                jsonObject.put(getJsonField3(), JSONObject.NULL);
            }
            if(mField4 != null) {
                jsonObject.put(getJsonField4(), mField4);
            } else {
                jsonObject.put(getJsonField4(), JSONObject.NULL);
            }
            return jsonObject.toString();
        } catch (final JSONException e) {
            e.printStackTrace();
            // Any JSONException from put is rethrown as an unchecked IllegalStateException
            // carrying its text.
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
        // Key names do not enter the hash, so an ExperimentalE and an ExperimentalX holding the
        // same five strings hash alike even though equals tells them apart.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mField0 == null) ? 0 : mField0.hashCode());
        result = prime * result + ((mField1 == null) ? 0 : mField1.hashCode());
        result = prime * result + ((mField2 == null) ? 0 : mField2.hashCode());
        result = prime * result + ((mField3 == null) ? 0 : mField3.hashCode());
        result = prime * result + ((mField4 == null) ? 0 : mField4.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Because this check uses getClass(), an ExperimentalE and an ExperimentalX with identical
        // fields are unequal, and neither equals a plain Experimental.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Experimental other = (Experimental) obj;
        if (mField0 == null) {
            if (other.mField0 != null) {
                return false;
            }
        } else if (!mField0.equals(other.mField0)) {
            return false;
        }
        if (mField1 == null) {
            if (other.mField1 != null) {
                return false;
            }
        } else if (!mField1.equals(other.mField1)) {
            return false;
        }
        if (mField2 == null) {
            if (other.mField2 != null) {
                return false;
            }
        } else if (!mField2.equals(other.mField2)) {
            return false;
        }
        if (mField3 == null) {
            if (other.mField3 != null) {
                return false;
            }
        } else if (!mField3.equals(other.mField3)) {
            return false;
        }
        if (mField4 == null) {
            if (other.mField4 != null) {
                return false;
            }
        } else if (!mField4.equals(other.mField4)) {
            return false;
        }
        return true;
    }

    //endregion

}
