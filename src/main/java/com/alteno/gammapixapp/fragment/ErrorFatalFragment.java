/*
 * Shows a fatal-error title and summary picked by a State, which the host sets through one of the
 * as methods before the view is built. establishState maps the state to two string resources, and
 * onCreateView applies them. The state is saved in onSaveInstanceState but read back only when the
 * field is still null, so a state set by the host wins over a restored one. For NO_CAMERA, onStart
 * checks the camera permission and requests it, first showing a rationale dialog when the platform
 * asks for one. If the request is denied, a dialog offers to open the app's page in system
 * settings.
 */
package com.alteno.gammapixapp.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alteno.gammapix.Utilities;
import com.alteno.gammapixapp.R;

public class ErrorFatalFragment extends Fragment {

    /**
     * The chosen value is serialized into the saved bundle under KEY_STATE, so it survives
     * recreation.
     */
    private enum State {
        NO_CAMERA,
        NO_NETWORK,
        LICENSE_EXPIRED,
        BAD_DATE,
        LICENSE_INVALID,
        INSUFFICIENT_DATA,
        ANALYSIS_FAILED,
        BAD_MOMENTS
    }

    /**
     * Zero means unset; onCreateView applies only ids above zero, otherwise keeping the layout's
     * own text.
     */
    private int mTitleStringId = 0;
    private int mSummaryStringId = 0;

    private State mState;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for the camera request code are handled; any other code is ignored.
        if (requestCode == REQUEST_CAMERA) {
            // User denied camera permission
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Exactly one result must be present. An empty result array, which the platform
                // returns for an interrupted request, shows no dialog.
                requireActivity().runOnUiThread(
                        () -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                            builder.setMessage(getString(R.string.permission_camera_needed))
                                    .setIcon(R.drawable.icon);
                            builder.setPositiveButton(
                                    getText(R.string.menu_settings),
                                    (dialog, which) -> {// Navigate to the app's settings screen.
                                        // Builds a package URI from the activity's package name,
                                        // so the settings screen opens on this app's details page.
                                        Intent viewIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.parse("package:" + requireActivity().getPackageName()));
                                        viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivityForResult(viewIntent, REQUEST_APP_SETTINGS);
                                    }
                            );
                            builder.create().show();
                        }
                );
            }
        }
    }

    /**
     * REQUEST_CAMERA links the permission request to the check in onRequestPermissionsResult;
     * REQUEST_APP_SETTINGS tags the launch of the settings screen.
     */
    private static final int REQUEST_CAMERA = 10;
    private static final int REQUEST_APP_SETTINGS = 168;

    private static final String KEY_STATE = "state";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_STATE, mState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error_fatal, container, false);
        TextView titleTextView = (TextView) view.findViewById(R.id.errorFatalTitleTextView);
        TextView summaryTextView = (TextView) view.findViewById(R.id.errorFatalInstructionsTextView);
        // A state set by the host before creation is kept; the saved one is used only when the
        // field is still null after recreation.
        if (mState == null && savedInstanceState != null) {
            mState = (State) savedInstanceState.getSerializable(KEY_STATE);
        }
        // Must run before the text is set, because it fills the two id fields read below.
        establishState();
        if (titleTextView != null) {
            if (mTitleStringId > 0) {
                titleTextView.setText(mTitleStringId);
            }
        }
        if (summaryTextView != null) {
            if (mSummaryStringId > 0) {
                summaryTextView.setText(mSummaryStringId);
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the permission is checked again each time the fragment becomes
        // started.
        if (State.NO_CAMERA == mState) {
            requestCameraPermission();
        }
    }

    private void requestCameraPermission() {
        // Nothing happens when the permission is already granted.
        if (ContextCompat.checkSelfPermission(requireActivity(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Utilities.Log("CAMERA permission has NOT been granted. Requesting permission.");
            // Permission is missing and must be requested.
            // Display a dialog with rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                    Manifest.permission.CAMERA)) {
                // Provide additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                requireActivity().runOnUiThread(
                        () -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                            builder.setMessage(getString(R.string.permission_camera_rationale))
                                    .setIcon(R.drawable.icon);
                            builder.setPositiveButton(
                                    getText(R.string.button_ok),
                                    (dialog, which) -> {
                                        // Camera permission has not been granted yet. Request it directly.
                                        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                                    });
                            builder.create().show();
                        }
                );
            } else {
                // Camera permission has not been granted yet. Request it directly.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
        }
    }

    /**
     * NO_CAMERA and any unmatched state fall back to the camera error strings. The three licence
     * states share one title and differ only in their summary.
     */
    private void establishState() {
        switch (mState) {
            case NO_NETWORK:
                mTitleStringId = R.string.result_network_unavailable;
                mSummaryStringId = R.string.network_unavailable;
                break;
            case BAD_MOMENTS:
                mTitleStringId = R.string.caption_error;
                mSummaryStringId = R.string.dialog_noisy_device;
                break;
            case LICENSE_EXPIRED:
                mTitleStringId = R.string.caption_invalid_license;
                mSummaryStringId = R.string.instructions_license_expired;
                break;
            case BAD_DATE:
                mTitleStringId = R.string.caption_invalid_license;
                mSummaryStringId = R.string.instructions_check_date;
                break;
            case LICENSE_INVALID:
                mTitleStringId = R.string.caption_invalid_license;
                mSummaryStringId = R.string.instructions_license_invalid;
                break;
            case ANALYSIS_FAILED:
                mTitleStringId = R.string.caption_analysis_failed;
                mSummaryStringId = R.string.dialog_analysis_failed;
                break;
            case INSUFFICIENT_DATA:
                mTitleStringId = R.string.caption_false_positive;
                mSummaryStringId = R.string.instructions_false_positive;
                break;
            case NO_CAMERA:
            default:
                mTitleStringId = R.string.camera_error_caption;
                mSummaryStringId = R.string.camera_error_message;
                break;
        }
    }

    /**
     * Each setter only stores the state. It takes effect the next time the view is created, since
     * none of them refreshes an existing view.
     */
    public void asNoCamera() {
        mState = State.NO_CAMERA;
    }

    public void asNoNetwork() {
        mState = State.NO_NETWORK;
    }

    public void asLicenseExpired() {
        mState = State.LICENSE_EXPIRED;
    }

    public void asBadDate() {
        mState = State.BAD_DATE;
    }

    public void asLicenseInvalid() {
        mState = State.LICENSE_INVALID;
    }

    public void asInsufficientData() {
        mState = State.INSUFFICIENT_DATA;
    }

    public void asAnalysisFailed() {
        mState = State.ANALYSIS_FAILED;
    }

    public void asBadMoments() {
        mState = State.BAD_MOMENTS;
    }
}
