/*
 * Reuses all of Experimental's storage, JSON parsing, generate(), equals and hashCode, changing
 * only the JSON key names to x0 through x4. Because Experimental's JSON constructor reads keys
 * through these methods, input must use them: {"x0":"a"} sets field 0, while {"field0":"a"} leaves
 * it null.
 */
package com.alteno.magnesium;

/**
 * Not final, so a further subclass may override these x-keys again, under the same rules that
 * apply to the methods here.
 */
public class ExperimentalX extends Experimental {

    //region Constructors & Terminators

    //******************************************************************************************
    //************************************** Constructors **************************************
    //******************************************************************************************

    /**
     * Primary constructor for {@link ExperimentalX} class.
     */
    public ExperimentalX(final String field0,
                         final String field1,
                         final String field2,
                         final String field3,
                         final String field4) {
        super(field0, field1, field2, field3, field4);
    }

    /**
     * Factory constructor for {@link ExperimentalX} class.
     */
    public ExperimentalX(final String json) throws IllegalArgumentException {
        // Parsing is delegated, and the key overrides below already apply while the superclass
        // constructor runs.
        super(json);
    }

    //endregion

    //region Accessors

    //******************************************************************************************
    //**************************************** Accessors ***************************************
    //******************************************************************************************

    @Override
    public String getJsonField0() {
        // Returns a literal without touching instance state, since it is first called from inside
        // Experimental's constructor before this object is fully built.
        return "x0";
    }
    @Override
    public String getJsonField1() {
        return "x1";
    }
    @Override
    public String getJsonField2() {
        return "x2";
    }
    @Override
    public String getJsonField3() {
        return "x3";
    }
    @Override
    public String getJsonField4() {
        return "x4";
    }

    //endregion

}
