/*
 * Shows the progress of a staged data collection or of a records update, driven by calls from its
 * host. newInstance stores the type in the arguments, onCreateView reads it back and looks up the
 * views, and setupView picks the update or stage layout. The host then calls setTitle,
 * startProgressBar, setStageText or setUpdateText, setProgressBar, and pauseProgressBar or
 * resumeProgressBar. Title, stage and progress live in fields, so a title and stage given before
 * the view exists still appear in the stage layout once setupView runs, and most view updates are
 * skipped while the views are null.
 */
package com.alteno.gammapixapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alteno.AppConfig;
import com.alteno.gammapix.Settings;
import com.alteno.gammapixapp.R;

import java.text.NumberFormat;

public class ProgressBarFragment extends Fragment {

    /**
     * Type values passed to newInstance; 0 is also the default when no argument is present, and
     * setupView treats UPGRADE and UPDATE the same way.
     */
    public static final int PROGRESS_BAR_STAGE = 0;
    public static final int PROGRESS_BAR_UPGRADE = 1;
    public static final int PROGRESS_BAR_UPDATE = 5;

    public static final String PROGRESS_BAR_TYPE_KEY = "ProgressBarFragmentType";

    private int mType = 0;

    private String mProgressTitle = "";
    private int mProgress = 0;
    private int mTotalStages = 0;
    private int mStage = 0;
    /**
     * Set when setStageText receives the same stage twice in a row; the next stage text shown uses
     * the repeating wording once and clears it.
     */
    private boolean mRepeatingText = false;

    private LinearLayout mInterruptLinearLayout;
    private LinearLayout mProgressLinearLayout;
    private TextView mProgressTitleTextView;
    private TextView mPercentageTextView;
    private TextView mStageTextView;
    private TextView mUpgradeSummaryTextView;
    private ProgressBar mProgressBar;
    private ProgressBar mCircleProgressBar;

    private Button mProgressCancelButton;

    private Button mInterruptResumeButton;
    private Button mInterruptDoneButton;

    public static ProgressBarFragment newInstance(int type) {
        ProgressBarFragment fragment = new ProgressBarFragment();

        Bundle args = new Bundle();
        args.putInt(PROGRESS_BAR_TYPE_KEY, type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before setupView, which branches on mType.
        processArguments();

        View view = inflater.inflate(R.layout.fragment_progress, container, false);

        mInterruptLinearLayout = view.findViewById(R.id.interruptLinearLayout);

        mProgressLinearLayout = view.findViewById(R.id.progressLinearLayout);
        mProgressTitleTextView = view.findViewById(R.id.progressTitleTextView);
        mProgressBar = view.findViewById(R.id.progressBar);
        mCircleProgressBar = view.findViewById(R.id.circleProgressBar);
        mPercentageTextView = view.findViewById(R.id.percentageTextView);
        mStageTextView = view.findViewById(R.id.stageTextView);
        mUpgradeSummaryTextView = view.findViewById(R.id.upgradeSummaryTextView);

        mProgressCancelButton = view.findViewById(R.id.progressCancelButton);

        mInterruptResumeButton = view.findViewById(R.id.interruptResumeButton);
        mInterruptDoneButton = view.findViewById(R.id.interruptDoneButton);

        setupView();

        return view;
    }

    /**
     * Leaves mType at its current value, the stage type by default, when there are no arguments or
     * no type key.
     */
    public void processArguments() {
        if (getArguments() != null) {
            Bundle arguments = getArguments();

            if (arguments.containsKey(PROGRESS_BAR_TYPE_KEY)) {
                mType = arguments.getInt(PROGRESS_BAR_TYPE_KEY);
            }
        }
    }

    /**
     * Runs once per created view. Update types show the updating title and summary and hide both
     * the progress and interrupt panels; the stage type hides the summary and restores the stored
     * title and stage text.
     */
    private void setupView() {
        if ((mType == PROGRESS_BAR_UPGRADE) || (mType == PROGRESS_BAR_UPDATE)) {
            if (mProgressTitleTextView != null) {
                mProgressTitleTextView.setText(R.string.updating);
            }

            if (mProgressLinearLayout != null) {
                mProgressLinearLayout.setVisibility(View.GONE);
            }

            if (mInterruptLinearLayout != null) {
                mInterruptLinearLayout.setVisibility(View.GONE);
            }

            if (mUpgradeSummaryTextView != null) {
                mUpgradeSummaryTextView.setVisibility(View.VISIBLE);
                mUpgradeSummaryTextView.setText(R.string.updating_records);
            }

            if (mStageTextView != null) {
                // Only shown for more than one stage, so a one-stage run keeps the layout's text.
                if (mTotalStages > 1) {
                    mStageTextView.setText(String.format(getString(R.string.updating_x_of_y), mStage, mTotalStages));
                }
            }
        } else {
            if (mUpgradeSummaryTextView != null) {
                mUpgradeSummaryTextView.setVisibility(View.GONE);
            }

            if (!mProgressTitle.isEmpty()) {
                if (mProgressTitleTextView != null) {
                    mProgressTitleTextView.setText(mProgressTitle);
                }
            }

            if (mStageTextView != null) {
                if (mTotalStages > 1) {
                    if (mRepeatingText) {
                        mStageTextView.setText(String.format(getString(R.string.repeating_stage_x_of_y), mStage, mTotalStages));

                        mRepeatingText = false;
                    } else {
                        mStageTextView.setText(String.format(getString(R.string.stage_x_of_y), mStage, mTotalStages));
                    }
                }
            }
        }
    }

    /**
     * Switches to the interrupted state: hides the progress panel and spinner and shows the
     * interrupt panel with both its buttons re-enabled; resumeProgressBar reverses it.
     */
    public void pauseProgressBar() {
        if (mProgressTitleTextView != null) {
            mProgressTitleTextView.setText(R.string.caption_data_collection_interrupted);
        }

        if (mProgressLinearLayout != null) {
            mProgressLinearLayout.setVisibility(View.GONE);
        }

        if (mCircleProgressBar != null) {
            mCircleProgressBar.setVisibility(View.GONE);
        }

        if (mInterruptLinearLayout != null) {
            if (mInterruptDoneButton != null) {
                mInterruptDoneButton.setEnabled(true);
            }

            if (mInterruptResumeButton != null) {
                mInterruptResumeButton.setEnabled(true);
            }

            mInterruptLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * value is a percentage; for example 42 moves the bar to 42 and is divided by 100 to 0.42,
     * which the percent formatter shows as 42% in an English locale.
     */
    public void setProgressBar(int value) {
        mProgress = value;

        if (mProgressBar != null) {
            mProgressBar.setProgress(mProgress);
        }

        if (mPercentageTextView != null) {
            mPercentageTextView.setText(
                    NumberFormat.getPercentInstance().format(mProgress / 100.0));
        }
    }

    /**
     * Calling with the stage already shown marks a repeat, so the line uses the repeating wording
     * once and then returns to the plain wording.
     */
    public void setStageText(int stage, int stages) {
        if (mStage == stage) {
            mRepeatingText = true;
        }

        mStage = stage;
        mTotalStages = stages;

        if (mStageTextView != null) {
            if (mTotalStages > 1) {
                if (mRepeatingText) {
                    mStageTextView.setText(String.format(getString(R.string.repeating_stage_x_of_y), mStage, mTotalStages));

                    mRepeatingText = false;
                } else {
                    mStageTextView.setText(String.format(getString(R.string.stage_x_of_y), mStage, mTotalStages));
                }
            }
        }

        if (mCircleProgressBar != null) {
            mCircleProgressBar.setVisibility(View.GONE);
        }

        // In radon mode the remaining background time is shown, plus the current limit when debug
        // is enabled, both read from Settings by updateTextFields.
        if (AppConfig.get().RADON_MODE) {
            getView().findViewById(R.id.augmentTimeRemainingTextView).setVisibility(View.VISIBLE);
            if (AppConfig.get().ENABLE_DEBUG) {
                getView().findViewById(R.id.augmentLimitTextView).setVisibility(View.VISIBLE);
            }
            updateTextFields();
        }
    }

    /**
     * Derives progress from the stage count instead of a separate call; for example stage 2 of 8
     * gives 2/8 = 0.25, times 100, rounded to 25.
     */
    public void setUpdateText(int stage, int stages) {
        mStage = stage;
        mTotalStages = stages;

        mProgress = (int) Math.round(((float) mStage / (float) mTotalStages) * 100.0);

        if (mStageTextView != null) {
            if (mTotalStages > 1) {
                mStageTextView.setText(String.format(getString(R.string.updating_x_of_y), mStage, mTotalStages));
            }
        }

        if (mPercentageTextView != null) {
            mPercentageTextView.setText(
                    NumberFormat.getPercentInstance().format(mProgress / 100.0));
        }

        if (mProgressBar != null) {
            mProgressBar.setProgress(mProgress);
        }

        if (mCircleProgressBar != null) {
            mCircleProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the stored title, which pauseProgressBar replaced, and brings back the progress
     * panel with the cancel button re-enabled.
     */
    public void resumeProgressBar() {
        if (mProgressTitleTextView != null) {
            mProgressTitleTextView.setText(mProgressTitle);
        }

        if (mInterruptLinearLayout != null) {
            mInterruptLinearLayout.setVisibility(View.GONE);
        }

        if (mProgressLinearLayout != null) {
            if (mProgressCancelButton != null) {
                mProgressCancelButton.setEnabled(true);
            }

            mProgressLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stored so setupView and resumeProgressBar can show it again.
     */
    public void setTitle(String title) {
        mProgressTitle = title;

        if (mProgressTitleTextView != null) {
            mProgressTitleTextView.setText(mProgressTitle);
        }
    }

    /**
     * Shows the circular spinner until a later stage or update call hides it.
     */
    public void startProgressBar() {
        if (mCircleProgressBar != null) {
            mCircleProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * requireContext throws when the fragment is not attached, so call this only while it is.
     */
    public void updateTextFields() {
        Context context = requireContext();

        setTimeRemaining(Settings.getAugmentBackgroundTimeRemaining(context));
        if (AppConfig.get().ENABLE_DEBUG) {
            setLimit(Settings.getAugmentBackgroundLimit(context));
        }
    }

    public void setLimit(String limit) {
        if (getView() != null) {
            TextView limitView = getView().findViewById(R.id.augmentLimitTextView);

            if (limitView != null) {
                limitView.setText("Current background: " + limit);
            }
        }
    }

    /**
     * timeRemaining is treated as seconds: Long.MAX_VALUE means no background data, zero or less
     * means ready, otherwise it is shown in hours rounded to the nearest quarter.
     */
    private void setTimeRemaining(long timeRemaining) {
        if (getView() != null) {
            TextView timeRemainingView = getView().findViewById(R.id.augmentTimeRemainingTextView);

            if (timeRemainingView != null) {
                if (timeRemaining == Long.MAX_VALUE) {
                    timeRemainingView.setText(getString(R.string.no_background_data_text));
                } else if (timeRemaining <= 0) {
                    timeRemainingView.setText(getString(R.string.ready_for_readings_text));
                } else {
                    // For example 5000 seconds is about 1.389 hours, 5.56 quarters, rounded to 6,
                    // giving 1.5.
                    double roundedHours = Math.round((double) timeRemaining / 3600 / 0.25) * 0.25;
                    timeRemainingView.setText(getString(R.string.remaining_time_description) + " " + roundedHours + " "
                            + getString(R.string.time_unit_hours));
                }
            }
        }
    }
}
