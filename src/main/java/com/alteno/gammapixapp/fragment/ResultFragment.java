/*
 * Base for the result screens. setResult turns a Result's presented outcome, plus the calibrated
 * and limit flags, into three string-resource ids: caption, action and instructions. Subclasses
 * read these ids through the protected getters when they build their views. Every id starts at 0,
 * meaning none chosen, and subclasses only apply an id greater than 0. A true limit flag selects
 * the "viewed later" variant of each string.
 */
package com.alteno.gammapixapp.fragment;

import androidx.fragment.app.Fragment;

import com.alteno.AppConfig;
import com.alteno.gammapix.DoseRateUnit;
import com.alteno.gammapixapp.R;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

public abstract class ResultFragment extends Fragment {

  /**
   * 0 is the "not chosen" marker that subclasses test against.
   */
  private int mInstructionsStringId = 0;
  private int mCaptionStringId = 0;
  private int mActionStringId = 0;

  protected int getInstructionsId() {
    return mInstructionsStringId;
  }

  protected int getCaptionId() {
    return mCaptionStringId;
  }

  protected int getActionId() {
    return mActionStringId;
  }

  public void setResult(Result result, boolean calibrated, boolean limit) {
    if (result != null) {
      // hasMin comes from the result itself and is separate from the limit parameter; in an alarm
      // it selects the "no minimum" action text.
      boolean hasMin = result.isLimit();

      ResultPresented resultPresented = result.getResultPresented();

      // Switching on a null enum throws NullPointerException, so getResultPresented must return a
      // value for any non-null result.
      switch (resultPresented) {
        case CLEAR:
          mActionStringId = limit ? R.string.instructions_no_immediate_action_required_viewed_later : R.string.instructions_no_immediate_action_required;
          mCaptionStringId = limit ? R.string.caption_all_clear : R.string.caption_no_immediate_action_required;

          mInstructionsStringId = limit ? R.string.instructions_no_radiation_viewed_later : R.string.instructions_no_radiation;
          break ;

        case ALARM:
          // An uncalibrated alarm always gets the calibration text, whatever hasMin is.
          if (calibrated) {
            if (hasMin) {
              mActionStringId = limit ? R.string.instructions_elevated_radiation_no_minimum_viewed_later : R.string.instructions_elevated_radiation_no_minimum;
            } else {
              mActionStringId = limit ? R.string.instructions_elevated_radiation_viewed_later : R.string.instructions_elevated_radiation;
            }
          } else {
            mActionStringId = limit ? R.string.instructions_no_calibration_viewed_later : R.string.instructions_no_calibration;
          }

          mCaptionStringId = R.string.caption_radiation_detected;
          // The limit flag takes priority. Otherwise the mode is compared with DANGER_ZONE,
          // converted from millirads to millisieverts: strictly below gives the low text, and
          // equal or above gives the full danger text.
          if (limit) {
            mInstructionsStringId = R.string.instructions_dangerous_location_viewed_later;
          } else if (result.getRadiationMode() < DoseRateUnit.MILLIRADS.toMilliSieverts(AppConfig.get().DANGER_ZONE)) {
            mInstructionsStringId = R.string.instructions_dangerous_location_low;
          } else {
            mInstructionsStringId = R.string.instructions_dangerous_location;
          }
          break ;

        // UNCLEAR shares its branch with default, so any unlisted outcome is shown as unclear.
        case UNCLEAR:
        default:
          mActionStringId = limit ? R.string.instructions_repeat_measurement_viewed_later : R.string.instructions_repeat_measurement;

          mCaptionStringId = R.string.caption_reading_unclear;

          mInstructionsStringId = limit ? R.string.instructions_reading_unclear_viewed_later : R.string.instructions_reading_unclear;
          break ;
      }

    }
  }
}
