/*
 * Inflates a fixed layout holding a progress bar, which the host shows or hides with
 * startProgressBar and stopProgressBar. Both calls do nothing until onCreateView has found the
 * bar. The bar's starting visibility comes from the layout.
 */
package com.alteno.gammapixapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.alteno.gammapixapp.R;

public class InitializationFragment extends Fragment {

    private ProgressBar mInitProgressBar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_initialization, container, false);
        mInitProgressBar = (ProgressBar) view.findViewById(R.id.initProgressBar);
        return view;
    }

    public void startProgressBar() {
        if (mInitProgressBar != null) {
            mInitProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE, not INVISIBLE, so the hidden bar takes up no layout space.
     */
    public void stopProgressBar() {
        if (mInitProgressBar != null) {
            mInitProgressBar.setVisibility(View.GONE);
        }
    }
}
