/*
 * Shows a live measurement and its progress. onCreateView binds the views, sets the button label
 * and the radon text rows for the app mode, then calls setupView, which shows one of three panels
 * chosen by mState. Callers push Result objects through addRealTimeResults or setRealTimeResults,
 * which store them and feed the graph. In radon mode they also refresh running time, dose rate and
 * uncertainty and save a session JSON through Settings. setStageText must run before
 * setProgressBar, since it supplies the stage counts the percentage divides by. The state setters
 * can run before the view exists, because setupView null-checks every view; onCreateView then
 * reapplies the stored state and replays the stored results into the new graph.
 */
package com.alteno.gammapixapp.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alteno.AppConfig;
import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.RecordsProvider;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.RealTimeGraph;
import com.alteno.magnesium.Result;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RealTimeFragment extends ResultFragment {
    /**
     * The three display states; setupView maps each one to a visible panel, and PROCESSING is the
     * starting value.
     */
    private enum State {
        PAUSED,
        PROCESSING,
        FINISHED
    }

    private RealTimeGraph mRealTimeGraph;

    private TextView mProgressTitleTextView;

    private TextView mDoneTitleTextView;

    private ProgressBar mProgressBar;

    /**
     * Set only by setStageText; setProgressBar divides by it, so it stays 0 until the first stage
     * is announced.
     */
    private int mTotalStages = 0;

    private int mCurrentStage = 0;

    private Button mRealTimeCancelButton;

    private Button mInterruptRealTimeDoneButton;

    private Button mInterruptRealTimeResumeButton;

    private LinearLayout mDoneLinearLayout;

    private LinearLayout mProgressLinearLayout;

    private LinearLayout mInterruptLinearLayout;

    private ProgressBar mRealtimeCircleProgressBar;

    private State mState = State.PROCESSING;

    /**
     * Results in arrival order. getFinalResults reads the last one, and onCreateView replays them
     * all into a newly created graph.
     */
    private ArrayList<Result> mRealTimeResults = new ArrayList<>();
    /**
     * Read from the fragment arguments in radon mode; -1 means no record was given.
     */
    private long mRecordId;
    private String mTitle = null;
    private TextView mRunningTimeTextView;
    private TextView mDoseRateTextView;
    private TextView mUncertaintyTextView;
    private TextView mBackgroundLimitTextView;
    /**
     * Latest result's running time plus the total stored in Settings, so the display keeps
     * counting across resumed sessions.
     */
    private long mTotalRunningTime = 0;


    public void setLocationString(String locationString) {   }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstance) {

        // Every view field is assigned only here, which is why the public methods below check them
        // for null.
        View view = inflater.inflate(R.layout.fragment_realtime, container, false);
        mRealTimeGraph = view.findViewById(R.id.realTimeGraph);
        mInterruptLinearLayout = view.findViewById(R.id.interuptRealTimeLinearLayout);
        mProgressLinearLayout = view.findViewById(R.id.realTimeLinearLayout);
        mProgressTitleTextView = view.findViewById(R.id.realTimeTitleTextView);
        mProgressBar = view.findViewById(R.id.realTimeProgressBar);

        mDoneLinearLayout = view.findViewById(R.id.realTimeDoneLinearLayout);
        mDoneTitleTextView = view.findViewById(R.id.realTimeDoneTextView);

        RelativeLayout progressHolder = view.findViewById(R.id.realTimeRelativeLayout);

        mRealtimeCircleProgressBar = view.findViewById(R.id.realtimeCircleProgressBar);

        mRealTimeCancelButton = view.findViewById(R.id.realTimeCancelButton);
        mInterruptRealTimeResumeButton = view.findViewById(R.id.interuptRealTimeResumeButton);
        mInterruptRealTimeDoneButton = view.findViewById(R.id.interuptRealTimeDoneButton);

        mRunningTimeTextView = view.findViewById(R.id.runningTimeTextView);
        mBackgroundLimitTextView = view.findViewById(R.id.backgroundLimitTextView);
        mDoseRateTextView = view.findViewById(R.id.doseRateTextView);
        mUncertaintyTextView = view.findViewById(R.id.uncertaintyTextView);



            // In cargo mode the button label depends on whether partial inspection metadata is
            // already stored.
            if (AppConfig.get().CARGO_MODE) {
                // if partial cargo inspection data exists, show "Complete Inspection" button
                // if no partial data, show "End Monitoring" button
                if (Settings.getCargoInspectionMetadata(getContext()) != null) {
                    mRealTimeCancelButton
                            .setText(R.string.button_complete_inspection);
                } else {
                    mRealTimeCancelButton
                            .setText(R.string.button_end_monitoring);
                }
            }

            // In radon mode, arguments mean a saved record should be shown; without them only the
            // stored running time is shown.
            if(AppConfig.get().RADON_MODE) {
                System.out.println("Stopping point");

                if (getArguments() != null) {
                    // The -1 default covers a missing key, so the lookup below is skipped.
                    mRecordId = getArguments().getLong("com.alteno.gammapix.recordId", -1);

                    if (mRecordId != -1) {
                        // The record's metadata must hold the accumulateSession object that
                        // updateFields writes.
                        updateResultsDisplay(RecordsProvider.getMetadataByRecordId(requireContext(), mRecordId));
                    }
                }
                else{
                    // without arguments, show the stored running time
                    mTotalRunningTime = Settings.getRunningRealTimeReadingTime(requireContext());
                    mRunningTimeTextView.setText(getString(R.string.running_time_text) + mTotalRunningTime + getString(R.string.time_unit_secs));
                }
            }
            else {

                // Hide these parameters outside of radon mode
                mRunningTimeTextView.setVisibility(View.GONE);
                mDoseRateTextView.setVisibility(View.GONE);
                mUncertaintyTextView.setVisibility(View.GONE);
                mBackgroundLimitTextView.setVisibility(View.GONE);

                // Cargo mode keeps the label chosen above; every other non-radon mode shows
                // Cancel.
                if (!AppConfig.get().CARGO_MODE) {
                    mRealTimeCancelButton.setText(R.string.button_cancel);
                }
            }


        // adjust the views to the current state
        setupView();

        // Results can arrive before the view exists; addRealTimeResults stores them anyway, so
        // they are drawn here.
        if (mRealTimeResults != null && !mRealTimeResults.isEmpty()) {
            for (Result result : mRealTimeResults) {
                if (mRealTimeGraph != null) {
                    mRealTimeGraph.addRealTimeResults(result);
                }
            }
        }
        return view;
    }

    /**
     * Applies mState. PAUSED shows the interrupt panel with both buttons enabled, PROCESSING shows
     * the progress panel, and FINISHED shows the done panel. Each case hides the other two panels.
     * PROCESSING does not re-show the spinner or bar hidden by the other states; startProgressBar
     * brings the spinner back.
     */
    private void setupView() {
        switch (mState) {
            case PAUSED: {
                if (mProgressTitleTextView != null) {
                    mProgressTitleTextView.setText(R.string.caption_data_collection_interrupted);
                }
                if (mProgressLinearLayout != null) {
                    mProgressLinearLayout.setVisibility(View.GONE);
                }

                if (mInterruptLinearLayout != null) {
                    if (mInterruptRealTimeResumeButton != null) {
                        mInterruptRealTimeResumeButton.setEnabled(true);
                    }
                    if (mInterruptRealTimeDoneButton != null) {
                        mInterruptRealTimeDoneButton.setEnabled(true);
                    }
                    mInterruptLinearLayout.setVisibility(View.VISIBLE);
                }
                if (mDoneLinearLayout != null) {
                    mDoneLinearLayout.setVisibility(View.GONE);
                }
                if (mRealtimeCircleProgressBar != null) {
                    mRealtimeCircleProgressBar.setVisibility(View.GONE);
                }
                break;
            }
            case PROCESSING: {
                if (mProgressTitleTextView != null) {
                    if (AppConfig.get().RADON_MODE) {
                        mProgressTitleTextView.setText(R.string.caption_measuring_radon);
                    }
                    else {
                        mProgressTitleTextView.setText(R.string.caption_measuring_radiation);
                    }
                }
                if (mInterruptLinearLayout != null) {
                    mInterruptLinearLayout.setVisibility(View.GONE);
                }
                if (mProgressLinearLayout != null) {
                    if (mRealTimeCancelButton != null) {
                        mRealTimeCancelButton.setEnabled(true);
                    }
                    mProgressLinearLayout.setVisibility(View.VISIBLE);
                }
                if (mDoneLinearLayout != null) {
                    mDoneLinearLayout.setVisibility(View.GONE);
                }
                break;
            }
            case FINISHED: {
                if (mDoneLinearLayout != null) {
                    mDoneLinearLayout.setVisibility(View.VISIBLE);
                }
                if (mInterruptLinearLayout != null) {
                    mInterruptLinearLayout.setVisibility(View.GONE);
                }
                if (mProgressLinearLayout != null) {
                    mProgressLinearLayout.setVisibility(View.GONE);
                }
                // The title is only replaced when setTitle supplied one; otherwise the earlier
                // caption stays.
                if (mProgressTitleTextView != null && mTitle != null) {
                    mProgressTitleTextView.setText(mTitle);
                }
                if(mProgressBar !=null){
                    mProgressBar.setVisibility(View.GONE);
                }
                if(mRealtimeCircleProgressBar !=null){
                    mRealtimeCircleProgressBar.setVisibility(View.GONE);
                }

                int id = getInstructionsId();
                // A non-positive id means no instructions text, so the done title is left as it
                // is.
                if (mDoneTitleTextView != null && id > 0) {
                    mDoneTitleTextView.setText(id);
                }
                break;
            }
        }
    }

    /**
     * Reads the shape written by updateFields: accumulateSession with runningTime, doseRate and
     * upperLimit. A missing key or malformed JSON throws before any view is set, so the error is
     * logged and the rows keep their previous text.
     */
    private void updateResultsDisplay(String metadata) {
        try {
            JSONObject json = new JSONObject(metadata);
            JSONObject details = json.getJSONObject("accumulateSession");

            long runningTime = details.getLong("runningTime");
            String doseRate = details.getString("doseRate");
            double uncertainty = details.getDouble("upperLimit");

            mRunningTimeTextView.setText(getString(R.string.running_time_text) + runningTime + getString(R.string.time_unit_secs));
            mDoseRateTextView.setText(getString(R.string.dose_rate_text) + doseRate + getString(R.string.unit_mrad_per_hour));
            mUncertaintyTextView.setText(getString(R.string.upper_limit_text) + uncertainty);
        } catch (JSONException e) {
            Log.e("RealTimeFragment", "Error parsing metadata JSON", e);
        }
    }

    private void updateProgressDisplay(Result result) {
        try {
            // Example: 120 stored in Settings plus a result running time of 30 gives 150.
            mTotalRunningTime = result.getRunningTime() + Settings.getRunningRealTimeReadingTime(requireContext());

            mRunningTimeTextView.setText(getString(R.string.running_time_text) + mTotalRunningTime + getString(R.string.time_unit_secs));
            // For a limit result, the mode is formatted in rads and the maximum is shown as the
            // upper limit. Otherwise the raw mode is shown, and the uncertainty is the maximum
            // minus the mode; for example, mode 2.0 and maximum 2.5 give 0.5.
            if (result.isLimit()) {
                String radonAsEnteredUnits =
                        Utilities.doseRateTextValue(requireContext(), (float) result.getRadiationMode(), RadiationUnit.RADS);
                mDoseRateTextView.setText(getString(R.string.dose_rate_text) + radonAsEnteredUnits + getString(R.string.unit_mrad_per_hour));
                mUncertaintyTextView.setText(getString(R.string.upper_limit_text) + result.getRadiationMax());
            } else {
                mDoseRateTextView.setText(getString(R.string.dose_rate_text) + result.getRadiationMode());
                double uncertainty = result.getRadiationMax() - result.getRadiationMode();
                mUncertaintyTextView.setText(getString(R.string.uncertainty_text) + uncertainty);
            }

            // Store the session values in the settings
            updateFields(result);

        } catch (Exception e) {
            // Catches every exception. Before onCreateView the text views are null, so early
            // results are stored but not shown; errors from updateFields and a detached context
            // end here too.
            Log.e("RealTimeFragment", "Error updating progress display", e);
        }
    }

    /**
     * Overwrites the stored radon metadata with a snapshot of this result, so after a batch only
     * the last result remains. Its running time is computed the same way as mTotalRunningTime.
     * JSONException propagates to updateProgressDisplay.
     */
    private void updateFields(Result result) throws JSONException {

        String radonAsEnteredUnits =
                Utilities.doseRateTextValue(requireContext(), (float) result.getRadiationMode(), RadiationUnit.RADS);

        JSONObject metadata = new JSONObject();
        JSONObject details = new JSONObject();
        details.put("runningTime", (Settings.getRunningRealTimeReadingTime(requireContext()) + result.getRunningTime()));
        details.put("doseRate", radonAsEnteredUnits);
        details.put("upperLimit", result.getRadiationMax());
        metadata.put("accumulateSession", details);

        Settings.setRadonMetadata(requireContext(),metadata.toString());

        // When the cancel-reading flag is set, the stored radon data is cleared right after it is
        // written.
        if(Settings.getCancelReading(requireContext())) {
            Settings.clearRadonReadingData(requireContext());
        }
    }

    /**
     * Stored even when the graph does not exist yet, so onCreateView can replay it.
     */
    public void addRealTimeResults(Result realTimeResults) {
        mRealTimeResults.add(realTimeResults);
        if (mRealTimeGraph != null) {
            mRealTimeGraph.addRealTimeResults(realTimeResults);
        }
        if (AppConfig.get().RADON_MODE) {
            updateProgressDisplay(realTimeResults);
        }
    }

    public void setRealTimeResults(ArrayList<Result> realTimeResults) {
        // Keeps the caller's list object itself, so later addRealTimeResults calls append to that
        // same list.
        mRealTimeResults = realTimeResults;
        if (mRealTimeGraph != null) {
            mRealTimeGraph.setRealTimeResults(realTimeResults);
        }
        if (AppConfig.get().RADON_MODE) {
            // Each result is processed in order, so the display and saved metadata end on the last
            // one.
            for (Result result : realTimeResults) {
                updateProgressDisplay(result);
            }
        }
    }

    public void setAsFinished() {
        setState(State.FINISHED);
    }

    /**
     * The only place mState changes; calling setupView right away keeps the panels in step with
     * it.
     */
    private void setState(State state) {
        mState = state;
        setupView();
    }

    public void setAsProcessing() {
        setState(State.PROCESSING);
    }

    public void pauseProgressBar() {
        setState(State.PAUSED);
    }

    /**
     * Stages are counted from 1. Example: stage 2 of 4 with progress 60 gives previousStages
     * round(1/4·100) = 25, currentStage round(60/4) = 15, so the bar is set to 40.
     */
    public void setProgressBar(int progress) {
        // Share of the completed stages plus the share of the current stage's progress

        int previousStages = (int) Math.round(((mCurrentStage - 1) / (float) mTotalStages) * 100.0);
        // Scales this stage's progress down to its 1/mTotalStages share of the whole bar.
        int currentStage = Math.round((float) (progress / (float) mTotalStages));
        int progressValue = previousStages + currentStage;


        if(mProgressBar!=null) {
            mProgressBar.setProgress(progressValue);
        }


    }

    public void resumeProgressBar() {
        setState(State.PROCESSING);
    }

    /**
     * Only stores the counts for setProgressBar and hides the indeterminate spinner; no text is
     * set.
     */
    public void setStageText(int currentStage, int totalStages) {
        if(mRealtimeCircleProgressBar !=null) {
            mRealtimeCircleProgressBar.setVisibility(View.GONE);
        }

        mCurrentStage = currentStage;
        mTotalStages = totalStages;
    }

    /**
     * Shows the indeterminate spinner until the next setStageText call hides it.
     */
    public void startProgressBar() {
        if(mRealtimeCircleProgressBar !=null) {
            mRealtimeCircleProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public Result getFinalResults () {
        // Throws IndexOutOfBoundsException if no result has been received yet.
        return mRealTimeResults.get(mRealTimeResults.size()-1);
    }

    /**
     * Takes effect on the next FINISHED setupView; it does not change the visible title by itself.
     */
    public void setTitle(String title) {
        mTitle = title;
    }
}
