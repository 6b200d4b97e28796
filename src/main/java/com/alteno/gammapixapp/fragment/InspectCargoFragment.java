/*
 * Shows a vehicle form (plate, VIN, make, model, and plate state with autocomplete suggestions)
 * and starts a cargo inspection from it. When the begin button is pressed, getText reads every
 * field, turning absent or blank ones into null. noEmptyFields then rejects the whole set if any
 * field is missing, so partial data is never saved. A complete set is nested as {"vehicle": {...}}
 * JSON, stored through Settings, and only then does the host activity's real-time measurement
 * start.
 */
package com.alteno.gammapixapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.activity.GammaPixActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class InspectCargoFragment extends Fragment {
    AutoCompleteTextView mLicensePlateStateEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View fragmentView = inflater.inflate(R.layout.fragment_inspect_cargo, container, false);

        // The dropdown suggestions for the plate state come from the states_array resource.
        mLicensePlateStateEditText = (AutoCompleteTextView) fragmentView.findViewById(R.id.licensePlateStateEditText);

        String[] items = getResources().getStringArray(R.array.states_array);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this.getContext(),
                    android.R.layout.simple_dropdown_item_1line, items);

        mLicensePlateStateEditText.setAdapter(adapter);

        fragmentView.findViewById(R.id.beginInspectionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.Log("in beginInspectionButton onClick");
                try {
                    // The order matters, because indices 0 to 4 are read back below as
                    // licenseNumber, vin, make, model and state.
                    String [] vehicleData = {
                        getText(fragmentView, R.id.vehicleLicenseEditText),
                        getText(fragmentView, R.id.vehicleVinEditText),
                        getText(fragmentView, R.id.vehicleMakeEditText),
                        getText(fragmentView, R.id.vehicleModelEditText),
                        getText(fragmentView, R.id.licensePlateStateEditText)
                    };
                    if (noEmptyFields(vehicleData)) {
                        JSONObject vehicle= new JSONObject();
                        vehicle.put("licenseNumber", vehicleData[0]);
                        vehicle.put("vin", vehicleData[1]);
                        vehicle.put("make", vehicleData[2]);
                        vehicle.put("model", vehicleData[3]);
                        vehicle.put("state", vehicleData[4]);

                        JSONObject metadata = new JSONObject();
                        metadata.put("vehicle", vehicle);

                        // The metadata is stored before buttonRealTime is called, so it is already
                        // saved when measurement starts.
                        Settings.setCargoInspectionMetadata(getContext(),metadata.toString());

                        // This cast assumes the host is a GammaPixActivity; any other host throws
                        // ClassCastException here.
                        GammaPixActivity activity = ((GammaPixActivity)getActivity());
                        activity.buttonRealTime(v);
                    } else {
                        Utilities.showToast(getContext(), "Please ensure all fields are filled out to continue.");
                    }
                } catch (JSONException e) {
                    Utilities.Log(e.toString());
                    Utilities.showToast(getContext(), "Please ensure all fields are filled out to continue.");
                }
            }
        });
        return fragmentView;
    }

    /**
     * Returns the field's text, or null when the view is not found or the text is empty. Both
     * cases therefore fail noEmptyFields.
     */
    private String getText(View frag, int view_id)
    {
        String textStr = null;
        EditText text = frag.findViewById(view_id);
        if(text != null) {
            textStr = text.getText().toString();
            if (textStr != null && textStr.isEmpty())
                textStr = null;
        }
        return(textStr);
    }

    /**
     * Returns true only when every entry is non-null and non-empty; an empty array returns true.
     */
    private boolean noEmptyFields(String [] array)
    {
        for(String str : array) {
            if(str == null || str.isEmpty())
                return(false);
        }
        return(true);
    }
}
