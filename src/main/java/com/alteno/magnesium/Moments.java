package com.alteno.magnesium;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named moments of the examined images, one number per key, kept as the library wrote them. NaN
 * marks a value written as JSON null.
 */
public final class Moments implements Submittable
{
    /** Sorted by name, so generate() writes the keys in a fixed order. */
    private final TreeMap<String, Double> mMoments;

    /** Reading stops at the first value that isn't a number, keeping the values read before it. */
    public Moments(final String jsonString) throws IllegalArgumentException
    {
        final TreeMap<String, Double> moments = new TreeMap<>();

        try
        {
            final JSONObject json = new JSONObject(jsonString);
            final Iterator<String> keys = json.keys();

            while (keys.hasNext())
            {
                final String key = keys.next();
                moments.put(key, json.isNull(key) ? Double.NaN : json.getDouble(key));
            }
        }
        catch (Exception e)
        {
            // Keep the values read so far.
        }

        mMoments = moments;
    }

    @Override
    public String generate() throws IllegalStateException
    {
        try
        {
            JSONObject json = new JSONObject();

            for (Map.Entry<String, Double> moment : mMoments.entrySet())
            {
                // NaN cannot be stored as a JSON number, so it is written as null.
                json.put(moment.getKey(), moment.getValue().isNaN() ? JSONObject.NULL : moment.getValue());
            }

            return json.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
    }

    /** Double compares by bits, so two NaN values are equal. */
    @Override
    public int hashCode() { return mMoments.hashCode(); }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        return mMoments.equals(((Moments) obj).mMoments);
    }
}
