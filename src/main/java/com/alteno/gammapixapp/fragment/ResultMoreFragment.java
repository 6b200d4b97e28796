/*
 * Shows the detailed text for a result. The title comes from the caption id and the instruction
 * paragraph from the action id, with placeholders filled from values that setResult caches. The
 * outcome and reading type decide whether the repeat-measurement panel, the location text and the
 * done button are visible. Setters have to run before onCreateView, because setupView reads the
 * fields only once.
 */
package com.alteno.gammapixapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapixapp.R;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

public class ResultMoreFragment extends ResultFragment {

  private TextView mMoreResultsTitleTextView;
  private TextView mMoreResultsInstructionsTextView;
  private ResultPresented mResultPresented;
  private Button mClearDoneButton;
  private TextView mLocationTextView;
  private LinearLayout mRepeatMeasurementLinearLayout;
  private ReadingType mReadingType;
  private String mLocationString = null;

  /**
   * -1 means no result has been set; the mode placeholder is only replaced when the mode is 0 or
   * more.
   */
  private float mRadiationMode = -1;
  private float mRadiationMax = -1;
  private String mTimesBackgroundMax;
  private String mTimesBackgroundMin;
  private String mAnnualMax;
  private String mAnnualMin;
  private String mAnnualUnit;
  private boolean mIsLimit = false;

  private TextView mReadingInfoTextView;
  private String mCameraDescription;

  /**
   * Formats a dose rate with its unit into one string, used for placeholder substitution.
   */
  private static String getFormatedDoseRate(Context context, float doseRate, RadiationUnit unit) {
    return Utilities.doseRateText(context, doseRate, unit);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_result_more, container, false);

    mMoreResultsTitleTextView = view.findViewById(R.id.moreResultsTitleTextView);
    mMoreResultsInstructionsTextView = view.findViewById(R.id.moreResultsSummaryTextView);
    RelativeLayout moreResultsRelativeLayout = view.findViewById(R.id.resultMoreRelativeLayout);
    RelativeLayout buttonDoneRelativeLayout = view.findViewById(R.id.buttonDoneRelativeLayout);
    mClearDoneButton = view.findViewById(R.id.clearDoneButton);
    mLocationTextView = view.findViewById(R.id.resultsMoreLocationTextView);
    mRepeatMeasurementLinearLayout = view.findViewById(R.id.repeatMeasurementLayout);
    mReadingInfoTextView = view.findViewById(R.id.readingInfoTextView);
    // Runs after every findViewById so that setupView sees the bound views.
    setupView(view);
    return view;
  }

  private void setupView(View view) {
    int captionNum = getCaptionId();

    String instructions = null;

    if ((mMoreResultsTitleTextView != null) && (captionNum > 0)) {
      mMoreResultsTitleTextView.setText(captionNum);
    }

    if (mMoreResultsInstructionsTextView != null) {
      int actionId = getActionId();
      if (actionId > 0) {
        instructions = view.getResources().getString(actionId);
        if (instructions != null) {
          if (mResultPresented == ResultPresented.ALARM) {
            // When the result reports isLimit, the min placeholders are not substituted;
            // ResultFragment picks the "no minimum" action text for that case.
            if (!mIsLimit) {
              if (mTimesBackgroundMin != null) {
                instructions = instructions.replace("***timesBackgroundMin***", mTimesBackgroundMin);
              }

              if (mAnnualMin != null) {
                instructions = instructions.replace("***annualMin***", mAnnualMin);
              }
            }
            if (mTimesBackgroundMax != null) {
              instructions = instructions.replace("***timesBackgroundMax***", mTimesBackgroundMax);
            }
            if (mAnnualMax != null) {
              instructions = instructions.replace("***annualMax***", mAnnualMax);
            }
            if (mAnnualUnit != null) {
              instructions = instructions.replace("***annualUnit***", mAnnualUnit);
            }
            // Unlike the donut screen, the unit here is read from Settings rather than passed in
            // through a setter.
            if (mRadiationMode >= 0) {
              instructions = instructions.replace("***radiationMode***", getFormatedDoseRate(requireContext(), mRadiationMode, Settings.getRadiationUnits(requireContext())));
            }
          } else if (mResultPresented == ResultPresented.UNCLEAR) {
            // For an unclear reading, the upper-limit placeholder is filled with the maximum dose
            // rate. This branch needs a result to be set, so mRadiationMax is already filled.
            instructions = instructions.replace("***upperLimit***", getFormatedDoseRate(requireContext(), mRadiationMax, Settings.getRadiationUnits(requireContext())));
          }
        }
      }

      if (instructions != null) {
        mMoreResultsInstructionsTextView.setText(instructions);
      }
    }

    // CLEAR hides the repeat panel. For RAPID_FIRE and ACCUMULATE it also hides location and done;
    // for other types it shows the location only if one was set. Any non-clear outcome hides done
    // and location and leaves the repeat panel as the layout has it.
    if (mResultPresented == ResultPresented.CLEAR) {
      mRepeatMeasurementLinearLayout.setVisibility(View.GONE);
      if ((mReadingType == ReadingType.RAPID_FIRE) || (ReadingType.ACCUMULATE == mReadingType)) {
        if (mLocationTextView != null) {
         mLocationTextView.setVisibility(View.GONE);
        }
        if (mClearDoneButton != null) {
          mClearDoneButton.setVisibility(View.GONE);
        }
      } else {
        if (mLocationTextView != null) {
          if (mLocationString != null) {
            mLocationTextView.setText(mLocationString);
            mLocationTextView.setVisibility(View.VISIBLE);
          }
        }
      }
    } else {
      if (mClearDoneButton != null) {
        mClearDoneButton.setVisibility(View.GONE);
      }
      if (mLocationTextView != null) {
        mLocationTextView.setVisibility(View.GONE);
      }
    }

    // Without a description, the reading-info view keeps its layout text.
    if (mCameraDescription != null) {
      mReadingInfoTextView.setText(mCameraDescription);
    }
  }

  public void setType(ReadingType readingType) {
    mReadingType = readingType;
  }

  public void setLocationString(String locationString) {
    mLocationString = locationString;
  }

  public void setCameraDescription(String cameraDescription) {
    mCameraDescription = cameraDescription;
  }

  /**
   * The annual bounds here go through formatTimesString, and the annual unit is dereferenced
   * directly, so getAnnualUnit must be non-null.
   */
  @Override
  public void setResult(Result result, boolean calibarated, boolean limit) {
    super.setResult(result, calibarated, limit);

    if (result != null) {
      mResultPresented = result.getResultPresented();

      mTimesBackgroundMin = Utilities.formatTimesString((float) result.getTimesBackgroundMin(), (float) result.getTimesBackgroundMax());
      mTimesBackgroundMax = Utilities.formatTimesString((float) result.getTimesBackgroundMax(), (float) result.getTimesBackgroundMax());

      result.getRadiationMin();
      mRadiationMode = (float) result.getRadiationMode();
      mRadiationMax = (float) result.getRadiationMax();

      mAnnualMin = Utilities.formatTimesString((float) result.getAnnualMin(), (float) result.getAnnualMax());
      mAnnualMax = Utilities.formatTimesString((float) result.getAnnualMax(), (float) result.getAnnualMax());

      mAnnualUnit = result.getAnnualUnit().toString();

      // Cached so that setupView can skip the min placeholders without keeping the Result.
      mIsLimit = result.isLimit();
    }
  }
}
