package com.alteno.magnesium;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Pixel positions, each an array of integers such as {x, y}. Written to JSON as an array of
 * arrays. Points compare by their contents.
 */
public final class PointList extends ArrayList<Integer[]>
{
    private static final long serialVersionUID = 1L;

    /** Throws on an element that isn't an array of integers. */
    public PointList(JSONArray array) throws JSONException
    {
        super(array.length());

        for (int i = 0; i < array.length(); ++i)
        {
            final JSONArray j_point = array.getJSONArray(i);
            final Integer[] point = new Integer[j_point.length()];

            for (int k = 0; k < point.length; ++k)
            {
                point[k] = j_point.getInt(k);
            }
            add(point);
        }
    }

    public JSONArray toJSONArray()
    {
        JSONArray array = new JSONArray();

        for (Integer[] point : this)
        {
            array.put(new JSONArray(Arrays.asList(point)));
        }
        return array;
    }

    @Override
    public int hashCode()
    {
        int result = 1;

        for (Integer[] point : this)
        {
            result = 31 * result + Arrays.hashCode(point);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) { return true; }
        if (!(obj instanceof PointList)) { return false; }
        final PointList other = (PointList) obj;
        if (size() != other.size()) { return false; }

        for (int i = 0; i < size(); ++i)
        {
            if (!Arrays.equals(get(i), other.get(i))) { return false; }
        }
        return true;
    }
}
