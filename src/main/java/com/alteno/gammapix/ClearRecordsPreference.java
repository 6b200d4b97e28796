package com.alteno.gammapix;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * This class represents the preference control that will delete the Records database
 */

public class ClearRecordsPreference extends DialogPreference
{
    public ClearRecordsPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
