/*
 * Shows the permissions explanation screen, whose continue button hands control to the host's
 * doPermissions, so the fragment must be attached to a GammaPixActivity. In cargo or radon mode
 * the disclosure text is swapped for a variant without background wording.
 */
package com.alteno.gammapixapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alteno.AppConfig;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.activity.GammaPixActivity;

public class PermissionsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permissions, container, false);

        view.findViewById(R.id.continueButton).setOnClickListener(clickedView -> ((GammaPixActivity)getActivity()).doPermissions());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView disclosureTextView = view.findViewById(R.id.prominentDisclosureTextView);

        // In any other mode the disclosure keeps the text the layout defines.
        if(AppConfig.get().CARGO_MODE || AppConfig.get().RADON_MODE) {
            disclosureTextView.setText(R.string.prominent_disclosure_no_background);
        }
    }
}
