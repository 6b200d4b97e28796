/*
 * A preference confirmation dialog. newInstance stores the preference key under "key" in the
 * arguments. When the dialog closes positively, all rows at the records content URI are deleted,
 * with no selection or arguments; a negative close does nothing.
 */
package com.alteno.gammapixapp.fragment;

import android.os.Bundle;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.alteno.gammapix.RecordsProviderContract;

public class ClearRecordsPreferenceFragment extends PreferenceDialogFragmentCompat {

    public static ClearRecordsPreferenceFragment newInstance(String key) {
        ClearRecordsPreferenceFragment fragment = new ClearRecordsPreferenceFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            getContext().getContentResolver().delete(RecordsProviderContract.CONTENT_URI, null, null);
        }
    }
}
