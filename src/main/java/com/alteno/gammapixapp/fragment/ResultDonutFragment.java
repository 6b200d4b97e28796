/*
 * Shows one measurement result as a coloured ring with the dose-rate value in its centre. When the
 * result is an alarm, it also shows cards with the annual-dose range and the times-background
 * range, and it can list vehicle details taken from a JSON object. Callers push data in through
 * setResult, setRadiationUnit, setVehicleData and setLocationString. onCreateView reads those
 * fields only once, so calling a setter after the view exists changes nothing on screen. setResult
 * first lets ResultFragment choose the string ids, then caches the formatted values that
 * onCreateView and setupView read.
 */
package com.alteno.gammapixapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapixapp.R;
import com.alteno.magnesium.AnnualUnit;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultDonutFragment extends ResultFragment {

  private TextView mResultsSummaryTextView;
  private TextView mResultsLocationTextView;

  /**
   * Stays null until setLocationString is called; while null, setupView keeps the layout's own
   * location text.
   */
  private String mLocationString = null;

  public void setTitle(String title) {
  }

  private enum State {
    DETECT,
    REALTIME,
  }
  private State mState = State.DETECT;

  private RadiationUnit mRadiationUnit;
  private ResultPresented mResultPresented;
  private float mRadiationMode;
  private String mTimesBackgroundMax;
  private String mTimesBackgroundMin;
  private String mAnnualMax;
  private String mAnnualMin;
  private AnnualUnit mAnnualUnit;

  private JSONObject vehicleData = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_result_donut, container, false);

    mResultsSummaryTextView = view.findViewById(R.id.resultsSummaryTextView);
    mResultsLocationTextView = view.findViewById(R.id.resultsLocationTextView);
    TextView units = view.findViewById(R.id.circle_text_units);

    CardView leftCardView = view.findViewById(R.id.left_cardview);
    CardView rightCardView = view.findViewById(R.id.right_cardview);
    ProgressBar circleProgressBar = view.findViewById(R.id.circle_progress_bar);
    TextView circleText = view.findViewById(R.id.circle_text);

    TextView annualDose = view.findViewById(R.id.annual_dose_card_text);
    TextView annualDoseText = view.findViewById(R.id.annual_dose_title_card_text);

    TextView timesBackground = view.findViewById(R.id.times_background_card_text);

    TextView annualDoseUnit = view.findViewById(R.id.annual_dose_unit_text);

    // With no result set, the ring keeps the layout's drawable and text, and only the full
    // progress below is applied.
    if (mResultPresented != null) {
      switch (mResultPresented) {
        case CLEAR:

          circleProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.clear_donut));
          circleText.setText(R.string.caption_all_clear);

          leftCardView.setVisibility(View.GONE);
          rightCardView.setVisibility(View.GONE);
          units.setVisibility(View.GONE);

          break;
        case ALARM:

          // Levels 1 to 5 map to the clear, lime, yellow, orange and red rings in that order. Any
          // other level, such as 0 or 6, falls to the unclear ring.
          int level = Utilities.getLevel(mRadiationMode);

          switch (level) {
            case 1:
              circleProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.clear_donut));
              break;
            case 2:
              circleProgressBar.setProgressDrawable(getResources().getDrawable((R.drawable.lime_donut)));
              break;
            case 3:
              circleProgressBar.setProgressDrawable(getResources().getDrawable((R.drawable.yellow_donut)));
              break;
            case 4:
              circleProgressBar.setProgressDrawable(getResources().getDrawable((R.drawable.orange_donut)));
              break;
            case 5:
              circleProgressBar.setProgressDrawable(getResources().getDrawable((R.drawable.red_donut)));
              break;
            default:
              circleProgressBar.setProgressDrawable(getResources().getDrawable((R.drawable.unclear_donut)));
              break;
          }

          // Value and unit come from the same mode and unit but go into separate views, so the
          // number and its unit can be styled apart.
          circleText.setText(Utilities.doseRateTextValue(requireContext(), mRadiationMode, mRadiationUnit));
          units.setText(Utilities.doseRateTextUnits(requireContext(), mRadiationMode, mRadiationUnit));

          String annualDoseTextString = view.getResources().getString(R.string.annual_dose_rate);
          String annualDoseValue = view.getResources().getString(R.string.annual_dose_rate_value);
          String timesBackgroundValue = view.getResources().getString(R.string.times_background_value);

          // The resource text holds placeholders that are swapped for cached values.
          // String.replace throws NullPointerException on a null replacement, so this branch
          // depends on setResult having run with a non-null result.
          annualDoseValue = annualDoseValue.replace("***annualMax***", mAnnualMax).replace("***annualMin***", mAnnualMin);

          String annualDoseUnitValue = Utilities.AnnualUnitToString(view.getContext(), mAnnualUnit);

          // Min and max are substituted independently, so the template may place them in either
          // order.
          timesBackgroundValue = timesBackgroundValue.replace("***timesBackgroundMin***", mTimesBackgroundMin).replace("***timesBackgroundMax***", mTimesBackgroundMax);

          annualDoseUnit.setText(annualDoseUnitValue);
          annualDose.setText(annualDoseValue);
          annualDoseText.setText(annualDoseTextString);
          timesBackground.setText(timesBackgroundValue);

          break;
        default:
          circleProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.unclear_donut));
          circleText.setText(R.string.caption_unclear);

          leftCardView.setVisibility(View.GONE);
          rightCardView.setVisibility(View.GONE);
          units.setVisibility(View.GONE);

          break;
      }
    }

    // getString throws JSONException on the first missing key. Every read happens before any view
    // is touched, so a missing key leaves all vehicle views at their layout state; the exception
    // is only printed.
    if (vehicleData != null) {
      try {
        JSONObject vehicle = vehicleData.getJSONObject("vehicle");

        String licenseNumber = vehicle.getString("licenseNumber");
        String vin = vehicle.getString("vin");
        String make = vehicle.getString("make");
        String model = vehicle.getString("model");
        String state = vehicle.getString("state");

        TextView licenseNumberView = view.findViewById(R.id.vehicleLicenseNumber);
        licenseNumberView.setVisibility(View.VISIBLE);
        licenseNumberView.setText("License Number: " + licenseNumber);

        TextView vinNumberView = view.findViewById(R.id.vehicleVinNumber);
        vinNumberView.setVisibility(View.VISIBLE);
        vinNumberView.setText("VIN: " + vin);

        TextView makeView = view.findViewById(R.id.vehicleMake);
        makeView.setVisibility(View.VISIBLE);
        makeView.setText("Make: " + make);

        TextView modelView = view.findViewById(R.id.vehicleModel);
        modelView.setVisibility(View.VISIBLE);
        modelView.setText("Model: " + model);

        TextView stateView = view.findViewById(R.id.licensePlateState);
        stateView.setVisibility(View.VISIBLE);
        stateView.setText("License Plate State: " + state);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // The ring is always filled to 100, so the chosen drawable's colour, not the fill amount,
    // carries the level.
    circleProgressBar.setProgress(100);

    setupView();

    return view;
  }

  /**
   * Applies the location and summary that do not depend on the alarm branch. The instruction id is
   * 0 until setResult picks one, and a 0 id keeps the layout text.
   */
  private void setupView() {
    int instructionNum = getInstructionsId();

    if (mResultsLocationTextView != null) {
      if (mLocationString != null) {
        mResultsLocationTextView.setText(mLocationString);
      }
    }
    if (mResultsSummaryTextView != null) {
      if (instructionNum > 0) {
        mResultsSummaryTextView.setText(instructionNum);
      }
    }
  }

  public void setRadiationUnit(RadiationUnit radiationUnit) {
    mRadiationUnit = radiationUnit;
  }

  public void setAsDetect() {
    mState = State.DETECT;
  }

  public void setAsRealtime() {
    mState = State.REALTIME;
  }

  /**
   * super runs first so the caption, action and instruction ids are chosen before the values are
   * cached here.
   */
  @Override
  public void setResult(Result result, boolean calibrated, boolean limit) {
    super.setResult(result, calibrated, limit);

    if (result != null) {
      result.getRadiationMin();
      // The mode is narrowed to float here; onCreateView uses it both for the colour level and for
      // the displayed value.
      mRadiationMode = (float) result.getRadiationMode();
      result.getRadiationMax();

      mResultPresented = result.getResultPresented();

      // Each bound is formatted with the maximum as the second argument, so the min and max
      // strings share the same formatting context.
      mTimesBackgroundMin = Utilities.formatTimesString((float) result.getTimesBackgroundMin(), (float) result.getTimesBackgroundMax());
      mTimesBackgroundMax = Utilities.formatTimesString((float) result.getTimesBackgroundMax(), (float) result.getTimesBackgroundMax());

      // The annual bounds use formatLimitString, paired with the annual maximum in the same way as
      // the times-background bounds.
      mAnnualMin = Utilities.formatLimitString((float) result.getAnnualMin(), (float) result.getAnnualMax());
      mAnnualMax = Utilities.formatLimitString((float) result.getAnnualMax(), (float) result.getAnnualMax());

      mAnnualUnit = result.getAnnualUnit();
    }
  }

  public void setVehicleData(JSONObject vehicleDataObj) {
    vehicleData = vehicleDataObj;
  }

  public void setLocationString(String locationString) {
    mLocationString = locationString;
  }
}
