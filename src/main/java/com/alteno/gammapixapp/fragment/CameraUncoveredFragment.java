/*
 * Inflates one fixed layout with no fields or listeners, so everything it shows comes from that
 * layout resource.
 */
package com.alteno.gammapixapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alteno.gammapixapp.R;

public class CameraUncoveredFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_uncovered, container, false);
    }
}
