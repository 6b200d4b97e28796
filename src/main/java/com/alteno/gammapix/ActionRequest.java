/*
 * Lists request codes, each tied to a fixed integer id, with a static id-to-constant map filled
 * once from values() when the enum loads.
 */
package com.alteno.gammapix;

import android.util.SparseArray;

import com.alteno.AppConfig;

public enum ActionRequest
{
    NONE(0),
    REINTIALIZATION_REQUIRED(1);
    private static final SparseArray<ActionRequest> idToEnum = new SparseArray<>();
    static
    {
        for(ActionRequest request : values())
            idToEnum.put(request.toId(), request);
    }

    private final int mId;

    ActionRequest(int id)
    {
        mId = id;
    }

    public int toId()
    {
        return mId;
    }

    /**
     * Returns a readable name only when ENABLE_DEBUG is set; otherwise, for example,
     * REINTIALIZATION_REQUIRED prints as UNKNOWN(1).
     */
    @Override
    public String toString()
    {
        if(AppConfig.get().ENABLE_DEBUG)
        {
            switch(this)
            {
                case NONE:
                    return "NONE";
                case REINTIALIZATION_REQUIRED:
                    return "REINITIALIZATION_REQUIRED";
            }
        }

        return "UNKNOWN(" + mId + ")";
    }
}
