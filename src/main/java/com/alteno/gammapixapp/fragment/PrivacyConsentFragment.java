/*
 * Shows a privacy consent screen in one of two forms, chosen by calling
 * asAutomaticBugReportingConsent or asShareDataConsent before the view is created. onCreateView
 * finds the views, restores the type from saved state when none was set, and establishType then
 * picks the title and summary string ids and which controls are visible. The chosen type is
 * written to the saved state so a recreated fragment keeps its form.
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

public class PrivacyConsentFragment extends Fragment {
    public enum ConsentViewType {AUTOMATIC_BUG_REPORTING, SHARE_DATA}

    /**
     * Zero means no string chosen; the texts are only set when the id is positive, and otherwise
     * the layout's own text stays.
     */
    private int mTitleStringId = 0;
    private int mSummaryStringId = 0;

    /**
     * Must be non-null when establishType runs, since switching on a null enum throws a
     * NullPointerException.
     */
    private ConsentViewType mConsentViewType;

    private static final String KEY_VIEW_TYPE = "viewType";

    private Button mButtonUnderstandConsent;
    private RelativeLayout mConsentButtonsRelativeLayout;
    private TextView mConsentChangeTextView;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_VIEW_TYPE, mConsentViewType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy_consent, container, false);

        TextView consentTitleTextView = view.findViewById(R.id.consentTitleTextView);
        TextView consentSummaryTextView = view.findViewById(R.id.consentSummaryTextView);

        mButtonUnderstandConsent = view.findViewById(R.id.buttonUnderstandConsent);
        mConsentChangeTextView = view.findViewById(R.id.consentChangeTextView);
        mConsentButtonsRelativeLayout = view.findViewById(R.id.consentButtonsRelativeLayout);

        // A type set by the host takes precedence over the saved one; the saved value is only used
        // after recreation, when the new instance has no type yet.
        if (mConsentViewType == null && savedInstanceState != null) {
            mConsentViewType = (ConsentViewType) savedInstanceState.getSerializable(KEY_VIEW_TYPE);
        }
        // Runs after the views are found so it can change their visibility, and before the texts
        // are set because it fills the string ids they read.
        establishType();

        if (consentTitleTextView != null) {
            if (mTitleStringId > 0) {
                consentTitleTextView.setText(mTitleStringId);
            }
        }

        if (consentSummaryTextView != null) {
            if (mSummaryStringId > 0) {
                consentSummaryTextView.setText(mSummaryStringId);
            }
        }

        return view;
    }

    /**
     * Bug reporting hides the understand button and shows the change note and consent buttons;
     * share data does the reverse.
     */
    private void establishType() {
        switch (mConsentViewType) {
            case AUTOMATIC_BUG_REPORTING:
                mTitleStringId = R.string.title_consent_automatic_bug_reporting;

                mSummaryStringId = R.string.summary_consent_automatic_bug_reporting;

                if (mButtonUnderstandConsent != null) {
                    mButtonUnderstandConsent.setVisibility(View.GONE);
                }

                if (mConsentChangeTextView != null) {
                    mConsentChangeTextView.setVisibility(View.VISIBLE);
                }

                if (mConsentButtonsRelativeLayout != null) {
                    mConsentButtonsRelativeLayout.setVisibility(View.VISIBLE);
                }

                break;
            case SHARE_DATA:
                mTitleStringId = R.string.title_consent_share_data;

                mSummaryStringId = R.string.summary_consent_share_data;

                if (mButtonUnderstandConsent != null) {
                    mButtonUnderstandConsent.setVisibility(View.VISIBLE);
                }

                if (mConsentChangeTextView != null) {
                    mConsentChangeTextView.setVisibility(View.GONE);
                }

                if (mConsentButtonsRelativeLayout != null) {
                    mConsentButtonsRelativeLayout.setVisibility(View.GONE);
                }

                break;
            default:
                break;
        }
    }

    public void asAutomaticBugReportingConsent() {
        mConsentViewType = ConsentViewType.AUTOMATIC_BUG_REPORTING;
    }

    public void asShareDataConsent() {
        mConsentViewType = ConsentViewType.SHARE_DATA;
    }
}
