/*
 * A dialog for a NumberPickerDialogPreference. Binding copies the preference's message, range and
 * current value into a NumberPicker. A positive close writes the picked value back, but only if
 * the preference's change listener accepts it.
 */
package com.alteno.gammapixapp.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.alteno.gammapixapp.NumberPickerDialogPreference;
import com.alteno.gammapixapp.R;

public class NumberPickerDialogPreferenceFragment extends PreferenceDialogFragmentCompat
{
    private NumberPicker mNumberPicker;

    public static NumberPickerDialogPreferenceFragment newInstance(String preferenceKey)
    {
        NumberPickerDialogPreferenceFragment fragment =
                new NumberPickerDialogPreferenceFragment();
        Bundle bundle = new Bundle(1);
        // getPreference finds the preference through the key stored under ARG_KEY, so it must be
        // set here.
        bundle.putString(ARG_KEY, preferenceKey);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        NumberPickerDialogPreference preference =
                (NumberPickerDialogPreference) getPreference();

        TextView textView = view.findViewById(R.id.text_dialog_message);
        textView.setText(preference.getNumberDialogMessage());

        mNumberPicker = view.findViewById(R.id.number_picker);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // value is scrolled rather than typed.
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The range is set before the value, so setValue lands within the new bounds.
        mNumberPicker.setMinValue(preference.getMinValue());
        mNumberPicker.setMaxValue(preference.getMaxValue());
        mNumberPicker.setValue(preference.getValue());
    }

    @Override
    public void onDialogClosed(boolean positiveResult)
    {
        if(positiveResult)
        {
            // mNumberPicker is assigned in onBindDialogView, so this relies on the dialog view
            // having been bound.
            int value = mNumberPicker.getValue();
            NumberPickerDialogPreference preference = (NumberPickerDialogPreference) getPreference();
            // A listener that returns false vetoes the change, and the stored value stays as it
            // was.
            if(preference.callChangeListener(value))
            {
                preference.setValue(value);
            }
        }
    }
}
