/*
 * Reads its range from XML attributes, loads the stored int or the XML default when first
 * attached, and lets its dialog fragment read the range and message and write back the chosen
 * value.
 */
package com.alteno.gammapixapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * Stores an int chosen between app:min and android:max. Its dialog is
 * NumberPickerDialogPreferenceFragment.
 */
public class NumberPickerDialogPreference extends DialogPreference {

    private final int mMinValue;
    private final int mMaxValue;
    private int mValue;

    public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerDialogPreference);
        try {
            // Without the attributes, the range is 0 to 100.
            mMinValue = a.getInt(R.styleable.NumberPickerDialogPreference_min, 0);
            mMaxValue = a.getInt(R.styleable.NumberPickerDialogPreference_android_max, 100);
        } finally {
            a.recycle();
        }
        setDialogLayoutResource(R.layout.dialog_number_picker);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A default attribute with no int value gives 0.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // defaultValue is null when a value is already stored.
        setValue(getPersistedInt(defaultValue == null ? mMinValue : (Integer) defaultValue));
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
        // persistInt saves the value to the preference store, and notifyChanged refreshes how the
        // preference is shown.
        persistInt(value);
        notifyChanged();
    }

    public int getMinValue() {
        return mMinValue;
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    public CharSequence getNumberDialogMessage() {
        return getDialogMessage();
    }
}
