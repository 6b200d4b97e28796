/*
 * Inflates the fragment_error_more layout and nothing else; the screen has no state, listeners or
 * logic of its own.
 */
package com.alteno.gammapixapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alteno.gammapixapp.R;

public class ReadingErrorMoreFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_error_more, container, false);
    }
}
