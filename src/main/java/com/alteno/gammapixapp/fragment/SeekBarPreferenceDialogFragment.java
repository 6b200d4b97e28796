/*
 * A preference dialog that lends its bound view to the SeekBarPreference and, on a positive close,
 * hands that same view back to the preference's onClick, so onBindDialogView must run before
 * onDialogClosed.
 */
package com.alteno.gammapixapp.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.alteno.gammapixapp.SeekBarPreference;

/**
 * Dialog of a SeekBarPreference: binds the preference's seek bar, and OK stores its value.
 */
public class SeekBarPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    private View mDialogView;

    public static SeekBarPreferenceDialogFragment newInstance(String key) {
        SeekBarPreferenceDialogFragment fragment = new SeekBarPreferenceDialogFragment();
        Bundle args = new Bundle(1);
        // The base class reads this argument to find the preference that getPreference() returns.
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Kept because onDialogClosed receives only the result flag.
        mDialogView = view;
        ((SeekBarPreference) getPreference()).bindDialogView(view);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            ((SeekBarPreference) getPreference()).onClick(mDialogView);
        }
    }
}
