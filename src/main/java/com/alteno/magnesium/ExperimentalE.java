/*
 * Reuses all of Experimental's storage, JSON parsing, generate(), equals and hashCode, changing
 * only the JSON key names to e0 through e4. Because Experimental's JSON constructor reads keys
 * through these methods, input must use them: {"field0":"a"} leaves every field null, while
 * {"e0":"a"} sets field 0.
 */
package com.alteno.magnesium;

/**
 * Being final, this class fixes the e-keys; no further subclass can replace them.
 */
public final class ExperimentalE extends Experimental {

    //region Constructors & Terminators

    //******************************************************************************************
    //************************************** Constructors **************************************
    //******************************************************************************************

    /**
     * Primary constructor for {@link ExperimentalE} class.
     */
    public ExperimentalE(final String field0,
                         final String field1,
                         final String field2,
                         final String field3,
                         final String field4) {
        super(field0, field1, field2, field3, field4);
    }

    /**
     * Factory constructor for {@link ExperimentalE} class.
     */
    public ExperimentalE(final String json) throws IllegalArgumentException {
        // Parsing is delegated, and the key overrides below are already in effect while the
        // superclass constructor runs.
        super(json);
    }

    //endregion

    //region Accessors

    //******************************************************************************************
    //**************************************** Accessors ***************************************
    //******************************************************************************************

    @Override
    public String getJsonField0() {
        // Returns a literal and reads no instance state, which matters because it is first called
        // while Experimental's constructor is still running.
        return "e0";
    }
    @Override
    public String getJsonField1() {
        return "e1";
    }
    @Override
    public String getJsonField2() {
        return "e2";
    }
    @Override
    public String getJsonField3() {
        return "e3";
    }
    @Override
    public String getJsonField4() {
        return "e4";
    }

    //endregion

}
