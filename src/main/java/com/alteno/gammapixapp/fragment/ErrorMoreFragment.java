/*
 * Shows a non-fatal error screen. Its title, summary and buttons depend on a State set by the host
 * through asLowQuality, asMoreCameraUncovered or asChanged. The state is saved in the instance
 * bundle and restored only when the field is null. setupView then picks the strings and switches
 * between a lone done button and a row with a back button.
 */
package com.alteno.gammapixapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alteno.gammapixapp.R;

public class ErrorMoreFragment extends Fragment {

    private enum State {
        LOW_QUALITY,
        GAIN_CHANGED,
        UNCOVERED
    }

    /**
     * Null until the host sets it or a saved bundle restores it.
     */
    private State mState;

    private static final String KEY_STATE = "state";

    private int mTitleStringId = 0;
    private int mSummaryStringId = 0;

    private TextView mErrorTitleTextView;
    private TextView mErrorSummaryTextView;
    private Button mDoneAloneButton;
    private RelativeLayout mButtonBackRelativeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // A state set by the host before creation is kept; the saved one fills in only when the
        // field is still null.
        if (mState == null && savedInstanceState != null) {
            mState = (State) savedInstanceState.getSerializable(KEY_STATE);
        }
        View view = inflater.inflate(R.layout.fragment_error_more, container, false);
        mErrorTitleTextView = (TextView) view.findViewById(R.id.moreErrorTitleTextView);
        mErrorSummaryTextView = (TextView) view.findViewById(R.id.moreErrorSummaryTextView);
        mDoneAloneButton = (Button) view.findViewById(R.id.doneAloneButton);
        mButtonBackRelativeLayout = (RelativeLayout) view.findViewById(R.id.buttonBackRelativeLayout);
        // The views are looked up first so setupView can change them. The setters below do not
        // call it, so a new state shows only when the view is next created.
        setupView();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_STATE, mState);
    }

    private void setupView() {
        switch (mState) {
            // Gain change and low quality show the lone done button and hide the back row; the
            // uncovered state does the reverse.
            case GAIN_CHANGED:
                mTitleStringId = R.string.caption_error;
                mSummaryStringId = R.string.dialog_gain_changed;
                if (mDoneAloneButton != null) {
                    mDoneAloneButton.setVisibility(View.VISIBLE);
                }
                if (mButtonBackRelativeLayout != null) {
                    mButtonBackRelativeLayout.setVisibility(View.GONE);
                }
                break;
            case UNCOVERED:
                mTitleStringId = R.string.caption_how_to_cover;
                mSummaryStringId = R.string.instruction_how_to_cover;
                if (mDoneAloneButton != null) {
                    mDoneAloneButton.setVisibility(View.GONE);
                }
                if (mButtonBackRelativeLayout != null) {
                    mButtonBackRelativeLayout.setVisibility(View.VISIBLE);
                }
                break;
            case LOW_QUALITY:
            // Any other state gets the low-quality text and buttons.
            default:
                mTitleStringId = R.string.caption_error;
                mSummaryStringId = R.string.dialog_noisy_device;
                if (mDoneAloneButton != null) {
                    mDoneAloneButton.setVisibility(View.VISIBLE);
                }
                if (mButtonBackRelativeLayout != null) {
                    mButtonBackRelativeLayout.setVisibility(View.GONE);
                }
                break;
        }
        if (mErrorTitleTextView != null) {
            // An id of zero is skipped, leaving the layout's own text in place.
            if (mTitleStringId > 0) {
                mErrorTitleTextView.setText(mTitleStringId);
            }
        }
        if (mErrorSummaryTextView != null) {
            if (mSummaryStringId > 0) {
                mErrorSummaryTextView.setText(mSummaryStringId);
            }
        }
    }

    public void asLowQuality() {
        mState = State.LOW_QUALITY;
    }

    public void asMoreCameraUncovered() {
        mState = State.UNCOVERED;
    }

    public void asChanged() {
        mState = State.GAIN_CHANGED;
    }
}
