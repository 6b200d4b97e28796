/*
 * Builds the measurement screen: it picks which start buttons are visible from AppConfig flags and
 * the single-stage setting, and lets the host show or hide a progress bar. In onCreateView the
 * visibility blocks run in order, and later ones override earlier ones. Cargo or radon mode hides
 * real-time and shows continuous and cargo inspection; radon mode then replaces cargo inspection
 * with radon background. onResume re-applies the single/three-stage choice and the radon rule for
 * the continuous button, because those settings can change while the fragment is paused.
 */
package com.alteno.gammapixapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.alteno.AppConfig;
import com.alteno.gammapix.Settings;
import com.alteno.gammapixapp.R;

public class MeasureFragment extends Fragment
{

    private ProgressBar mMeasureProgressBar;
    private Button      mMeasureSingleStageButton;
    private Button      mMeasureThreeStageButton;
    private Button      mContinuousButton;

    public MeasureFragment()
    {
        // Require empty public constructor
    }

    @Override
    public View onCreateView(
            LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = layoutInflater.inflate(R.layout.fragment_measure, container, false);
        mMeasureProgressBar = root.findViewById(R.id.measureProgressBar);

        //////////////////////////////////////
        // preference Single Stage working?
        //////////////////////////////////////
        boolean singleStage = Settings.isSingleStageEnabled(requireContext());
        mMeasureSingleStageButton = root.findViewById(R.id.measureSingleStageButton);
        mMeasureThreeStageButton  = root.findViewById(R.id.measureThreeStageButton);
        mContinuousButton = root.findViewById(R.id.continuousButton);

        // The single-stage button appears if either the build flag or the user setting enables it.
        if(AppConfig.get().SINGLE_STAGE_SECS || singleStage)
        {
            if(mMeasureSingleStageButton != null)
                mMeasureSingleStageButton.setVisibility(View.VISIBLE);
        }

        if (AppConfig.get().RAPID_FIRE)
        {

            final Button realTimeButton = root.findViewById(R.id.realTimeButton);
            if (realTimeButton != null)
                realTimeButton.setVisibility(View.VISIBLE);
        }

        // Three-stage is shown only when the setting is off, so the setting never shows both stage
        // buttons at once.
        if(AppConfig.get().THREE_STAGE && !singleStage)
        {
            if(mMeasureThreeStageButton != null)
                mMeasureThreeStageButton.setVisibility(View.VISIBLE);
        }

        // These lookups have no null check, so in these modes the layout must contain all of these
        // ids.
        if(AppConfig.get().CARGO_MODE || AppConfig.get().RADON_MODE)
        {
            root.findViewById(R.id.realTimeButton).setVisibility(View.GONE);
            root.findViewById(R.id.continuousButton).setVisibility(View.VISIBLE);
            root.findViewById(R.id.inspectCargoButton).setVisibility(View.VISIBLE);
        }

        // This block runs after the cargo/radon block, which is why hiding inspectCargoButton here
        // wins in radon mode.
        if(AppConfig.get().RADON_MODE)
        {
            root.findViewById(R.id.inspectCargoButton).setVisibility(View.GONE);
            root.findViewById(R.id.radonBackgroundButton).setVisibility(View.VISIBLE);

            // Continuous measurement is offered only while Settings.getSuffRadonBackground returns
            // true.
            if(!Settings.getSuffRadonBackground(requireContext())) {
                mContinuousButton.setVisibility(View.GONE);
            } else {
                mContinuousButton.setVisibility(View.VISIBLE);
            }
        }
        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //////////////////////////////////////
        // preference Single Stage working?
        //////////////////////////////////////
        if(Settings.isSingleStageEnabled(requireContext())
            )
        {
            if(mMeasureSingleStageButton != null)
                mMeasureSingleStageButton.setVisibility(View.VISIBLE);
            if(mMeasureThreeStageButton != null)
                mMeasureThreeStageButton.setVisibility(View.GONE);
        }
        else
        {
            if (!AppConfig.get().SINGLE_STAGE_SECS && mMeasureSingleStageButton != null)
                mMeasureSingleStageButton.setVisibility(View.GONE);
            if (AppConfig.get().THREE_STAGE && mMeasureThreeStageButton != null)
                mMeasureThreeStageButton.setVisibility(View.VISIBLE);
        }

        if(AppConfig.get().RADON_MODE) {

            if(!Settings.getSuffRadonBackground(requireContext())) {
                mContinuousButton.setVisibility(View.GONE);
            } else {
                mContinuousButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public void startProgressBar()
    {
        // Guarded because the host may call this before onCreateView has found the bar.
        if (mMeasureProgressBar != null)
        {
            mMeasureProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void stopProgressBar()
    {
        if (mMeasureProgressBar != null)
        {
            mMeasureProgressBar.setVisibility(View.GONE);
        }
    }
}
