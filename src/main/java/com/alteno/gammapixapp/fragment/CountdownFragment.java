/*
 * Shows a countdown in seconds and, optionally, a calibration caption and instructions. The host
 * sets the seconds with setCountdownSec and picks the calibration message with
 * asBackgroundReading. Either call may come before the view exists, because onCreateView applies
 * the stored values again. setupView maps the current State to a pair of string resources and
 * shows or hides the two calibration text views. Those views start hidden, because the initial
 * state is HIDE_CALIBRATION.
 */
package com.alteno.gammapixapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alteno.gammapix.Utilities;
import com.alteno.gammapixapp.R;

import java.util.Locale;

public class CountdownFragment extends Fragment {

    /**
     * HIDE_CALIBRATION hides both calibration views; every other value selects a caption and
     * instructions string pair in setupView.
     */
    private enum State {
        HIDE_CALIBRATION,
        DEFAULT_CALIBRATION,
        CALIBRATION,
        CALIBRATION_UPDATED,
        DEFAULT_CALIBRATION_UPDATED,
        NEW_CALIBRATION
    }

    /**
     * The last seconds value given, shown as a plain decimal integer in the default locale, so 42
     * displays as 42.
     */
    private int mDurationSec;
    private TextView mTimeRemainingTextView;
    private TextView mCalibrationInfoTitleTextView;
    private TextView mCalibrationInstructionsTextView;
    private State mState = State.HIDE_CALIBRATION;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_countdown_initialization, container, false);
        mTimeRemainingTextView = (TextView) view.findViewById(R.id.timeRemainingTextView);
        if (mTimeRemainingTextView != null) {
            // Shows the stored count when the view is created or recreated, since setCountdownSec
            // may have run while no view existed.
            mTimeRemainingTextView.setText(String.format(Locale.getDefault(), "%d", mDurationSec));
        }
        mCalibrationInfoTitleTextView = (TextView) view.findViewById(R.id.calibrationInfoTitleTextView);
        mCalibrationInstructionsTextView = (TextView) view.findViewById(R.id.calibrationInstructionsTextView);
        // Applies the current state, so a state set before inflation takes effect here.
        setupView();
        return view;
    }

    private void setupView() {
        int captionStringId;
        int instructionsStringId;
        if (State.HIDE_CALIBRATION != mState) {
            if (mCalibrationInfoTitleTextView != null) {
                mCalibrationInfoTitleTextView.setVisibility(View.VISIBLE);
            }
            if (mCalibrationInstructionsTextView != null) {
                mCalibrationInstructionsTextView.setVisibility(View.VISIBLE);
            }
            switch (mState) {
                case DEFAULT_CALIBRATION_UPDATED:
                    instructionsStringId = R.string.still_using_default_calibration;
                    captionStringId = R.string.caption_registration_unavailable;
                    break;
                case NEW_CALIBRATION:
                    instructionsStringId = R.string.you_now_have_a_calibration;
                    captionStringId = R.string.caption_registration_available;
                    break;
                case CALIBRATION:
                    instructionsStringId = R.string.instructions_registration_available;
                    captionStringId = R.string.caption_registration_available;
                    break;
                case CALIBRATION_UPDATED:
                    instructionsStringId = R.string.calibration_updated;
                    captionStringId = R.string.caption_registration_available;
                    break;
                // The default case shares the DEFAULT_CALIBRATION strings, which keeps both ids
                // assigned on every path so they can be read below.
                default:
                case DEFAULT_CALIBRATION:
                    instructionsStringId = R.string.instructions_registration_unavailable;
                    captionStringId = R.string.caption_registration_unavailable;
                    break;
            }
            if (mCalibrationInfoTitleTextView != null) {
                if (captionStringId > 0) {
                    mCalibrationInfoTitleTextView.setText(captionStringId);
                }
            }
            if (mCalibrationInstructionsTextView != null) {
                if (instructionsStringId > 0) {
                    mCalibrationInstructionsTextView.setText(instructionsStringId);
                }
            }
        } else {
            if (mCalibrationInfoTitleTextView != null) {
                mCalibrationInfoTitleTextView.setVisibility(View.GONE);
            }
            if (mCalibrationInstructionsTextView != null) {
                mCalibrationInstructionsTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Utilities.Log("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    public void setCountdownSec(int secondsRemaining) {
        mDurationSec = secondsRemaining;
        // Before the view exists, only the field changes; onCreateView shows the value later.
        if (mTimeRemainingTextView != null) {
            mTimeRemainingTextView.setText(String.format(Locale.getDefault(), "%d", mDurationSec));
        }
    }

    /**
     * true selects the CALIBRATION messages and false the DEFAULT_CALIBRATION ones. Either way the
     * views are refreshed at once if they exist.
     */
    public void asBackgroundReading(boolean countBackground) {
        if (countBackground) {
            setState(State.CALIBRATION);
        } else {
            setState(State.DEFAULT_CALIBRATION);
        }
    }

    /**
     * Every state change goes through here, so the views always match mState once they exist.
     */
    private void setState(State newState) {
        mState = newState;
        setupView();
    }
}
