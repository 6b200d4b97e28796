/*
 * Carries a list of averaged exposure histogram values and the frame number where they start, and
 * converts them to and from a two-key JSON object. Integer.MIN_VALUE in the start field and null
 * in the list stand for absent values, and generate() writes both as JSON null so that the String
 * constructor restores them.
 */
package com.alteno.magnesium;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*** Exposure histogram of examined images */
public final class Histogram implements Submittable
{
    private static final class JSON_ID
    {
        private static final String ARRAY = "array";
        private static final String START = "start";

        private JSON_ID() throws AssertionError { throw new AssertionError(); }
    }

    /**
     * Frame number of the first entry, or Integer.MIN_VALUE when it is not known.
     */
    private final int mStart;
    
    /**
     * The averaged histogram values.
     */
    private final ArrayList<Integer> mArray;

    /**
     * Stores the given list itself, so later changes by the caller show through getArray, equals
     * and hashCode.
     */
    public Histogram(int start, ArrayList<Integer> array) throws IllegalArgumentException
    {
        this.mStart = start;
        this.mArray = array;
    }

    public Histogram(final String jsonString) throws IllegalArgumentException
    {
        ArrayList<Integer> array = null;
        int start = Integer.MIN_VALUE;
        JSONObject json = null;

        // Reading stops at the first error and keeps what was done: for
        // {"array":[1,2,"x"],"start":5} the list holds 1 and 2 and start stays Integer.MIN_VALUE,
        // since getInt fails on "x" before start is read.
        try
        {
            json = new JSONObject(jsonString);

            if (false == json.isNull(JSON_ID.ARRAY))
            {
                final JSONArray j_array = json.getJSONArray(JSON_ID.ARRAY);

                if (j_array != null){
                    array = new ArrayList<>(j_array.length());

                    for (int i = 0; i < j_array.length(); ++i){
                        final int n = j_array.getInt(i);
                        array.add(n);
                    }
                }
            }

            if (false == json.isNull(JSON_ID.START)){
                start = json.getInt(JSON_ID.START);
            }
        }
        catch (Exception e){
            // Fall back to defaults...
        }

        this.mArray = array;
        this.mStart = start;
    }

    /** 
     * Get Int showing the frame number of the first Histogram in this array,
    if that's known. In case the number of histograms is large enough to be
    binned, it shows the start of the bin.
     */
    public int getStart() { return this.mStart; }

    /** 
     * Get the ArrayList of Ints representing the array of averaged histograms.
     */
    public ArrayList<Integer> getArray() { return this.mArray; }

    @Override
    public String generate() throws IllegalStateException
    {
        try
        {
            JSONObject json = new JSONObject();

            if (null != this.mArray)
            {
                final JSONArray j_Array = new JSONArray(this.mArray);
                json.put(JSON_ID.ARRAY, j_Array);
            }
            else
            {
                json.put(JSON_ID.ARRAY, JSONObject.NULL);
            }

            // The unknown-start marker goes out as JSON null rather than as a number.
            if (Integer.MIN_VALUE != this.mStart)
            {
                json.put(JSON_ID.START, this.mStart);
            }
            else
            {
                json.put(JSON_ID.START, JSONObject.NULL);
            }

            return json.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mArray == null) ? 0 : mArray.hashCode());
        result = prime * result + this.mStart;
        
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) { return true; }
        if (null == obj) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        
        final Histogram other = (Histogram) obj;
        // Lists compare element by element in order, so the same values in a different order do
        // not match.
        if (mArray == null)
        {
            if (other.mArray != null) { return false; }
        }
        else if (false == mArray.equals(other.mArray)) { return false; }
        if (this.mStart != other.mStart) { return false; }
        
        return true;
    }
}
