/*
 * A confirm dialog for a preference that carries a preference key and a camera id in its
 * arguments. When the user confirms it, it clears the background-established flag held in Settings
 * for that camera.
 */
package com.alteno.gammapixapp.fragment;

import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.alteno.gammapix.Settings;

public class InitializationPreferenceDialogFragment extends PreferenceDialogFragmentCompat {
    private static final String ARG_CAMERA_ID="ARG_CAMERA_ID";

    /**
     * The key is stored under the literal "key" and the camera id under ARG_CAMERA_ID, so
     * onDialogClosed can read the id back later.
     */
    public static InitializationPreferenceDialogFragment newInstance(
            String key, int with_camera_id) {
        Log.d("DialogFragment", "newInstance called with key: "+key);
        InitializationPreferenceDialogFragment fragment = new InitializationPreferenceDialogFragment();
        Bundle b = new Bundle();
        b.putString("key", key);
        b.putInt(ARG_CAMERA_ID, with_camera_id);
        fragment.setArguments(b);
        return fragment;
    }

    public InitializationPreferenceDialogFragment() {
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // A missing id defaults to -1, and any negative id skips the reset, just as a cancelled
        // dialog does.
        int camera_id=getArguments().getInt(ARG_CAMERA_ID, -1);
        if(positiveResult && camera_id > -1) {
            Settings.setBackgroundEstablished(getContext(), camera_id, false);
        }

    }

}
