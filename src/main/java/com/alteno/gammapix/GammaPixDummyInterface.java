/*
 * Simulates the GammaPix measurement layer by returning GammaPixError status ids from every call.
 * When shouldFail or shouldFailOption reports a failure, a random error code is returned instead.
 * A caller first picks a script with setOption(2560, ...), which fixes how many analysis stages
 * completeAnalysis counts down. Then, for each stage, numberOfFrames resets the frame count and
 * process is called once per frame. completeAnalysis records the last status, and getResults turns
 * it into a Result filled with random values and serialized by generate. One time-seeded Random is
 * shared by every method, and mState carries the latest status from call to call.
 */
package com.alteno.gammapix;

import android.util.SparseArray;

import com.alteno.magnesium.AnnualUnit;
import com.alteno.magnesium.BackgroundReading;
import com.alteno.magnesium.CameraUpdate;
import com.alteno.magnesium.ImageStats;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import java.util.ArrayList;
import java.util.Random;

public class GammaPixDummyInterface implements GammaPixInterface {
  /* Stringified forms of the required script IDs */
  private final String RapidFire = "Repeater";
  /**
   * These four strings are the script ids that setOption(2560, ...) recognizes. They map to 3, 10,
   * 1 and 4 stages respectively, and completeAnalysis uses them to choose which outcomes it can
   * report.
   */
  private final String ThreePhase = "StandardThreeStage";
  private final String SingleStage = "SinglePhase";
  private final String Background = "MeasureBackground";

  /* Percentage probability of a call succeeding */
  private final int ProbabilityOfSuccessPercent = 99;
  /* Randomizer used to determine success/failure in calls */
  private final Random mRandom;
  /* Current state of the simulated layer */
  private GammaPixError mState;
  /* Internal variable remembering steps left in process */
  private int mRemainingNumberOfStages;
  /* Script type from call to setOption(OPT_SCRIPT_ID) */
  private String mScriptType;
  /* Local copy of result in case getResults() is called */
  private GammaPixError mCompleteResult;
  /* Saved License Error */
  private GammaPixLicenseError mLicenseError;

  /* Variable to store the number of "frames" we are expected to see in this sequence */
  private int mNumberOfFrames = 0;
  /* Variable to hold the current frame count */
  private int mCount = 0;
  /* Variable to hold the "I will fail at this frame" index */
  private int mFailFrame = -1;

  /**
   * Starts uninitialized with no license error. If shouldFail fires, it looks up a license error
   * in GammaPixLicenseError.getArray() using a random key from 0 to size-1 and reports
   * LICENSE_UNAVAILABLE. That status stays until initialize or clearStatus replaces it.
   */
  public GammaPixDummyInterface() {
    /* Use the system time to get the chances of truly simulating a random failure scenario */
    mRandom = new Random(System.currentTimeMillis());
    mRemainingNumberOfStages = 0;
    mState = GammaPixError.SYSTEM_NOT_INITIALIZED;
    mLicenseError = GammaPixLicenseError.NOWHERE;

    if (shouldFail()) {
      SparseArray<GammaPixLicenseError> lSA = GammaPixLicenseError.getArray();
      mLicenseError = lSA.get(mRandom.nextInt(lSA.size()));

      mState = GammaPixError.LICENSE_UNAVAILABLE;
    }
  }

  /**
   * Eight powers of ten, from 0.0001 to 1000. The BAD_MOMENTS case of getResults multiplies one of
   * them by nextDouble(), so its base reading can fall anywhere below 1000.
   */
  static final float[] tickValues = {
    0.0001f, 0.001f, 0.01f, 0.1f, 1f, 10f, 100f, 1000f
  };

  /**
   * Draws a value from 0 to 99 and reports failure only when the draw is greater than
   * ProbabilityOfSuccessPercent. Every call consumes one value from the shared generator.
   */
  private boolean shouldFail() {
    return (mRandom.nextInt(100) > ProbabilityOfSuccessPercent);
  }

  /**
   * Only initialize draws from this list; the constructor uses GammaPixLicenseError.getArray()
   * instead.
   */
  private static final GammaPixLicenseError[] PossibleLicenseErrors = {
    GammaPixLicenseError.TOO_MANY_SLFLESS,
    GammaPixLicenseError.NETWORK_LICENSE_MISMATCH,
    GammaPixLicenseError.NOW_BEFORE_LAST_ACCESS,
    GammaPixLicenseError.NOW_AFTER_END_DATE,
    GammaPixLicenseError.NOW_BEFORE_START_DATE,
    GammaPixLicenseError.TOO_MUCH_CUMULATIVE_TIME,
    GammaPixLicenseError.COULD_NOT_READ_INPUT_1,
    GammaPixLicenseError.COULD_NOT_READ_INPUT_2,
    GammaPixLicenseError.HASH_FAILURE,
    GammaPixLicenseError.LOST_TERMINATOR,
    GammaPixLicenseError.SELF_VALIDATE_FAILED,
    GammaPixLicenseError.NO_FILE,
    GammaPixLicenseError.DECRYPTION,
    GammaPixLicenseError.NETWORK_LICENSE_NEEDED,
    GammaPixLicenseError.NO_MATCHING_DEVICE,
    GammaPixLicenseError.COMPUTER_MISMATCH,
    GammaPixLicenseError.MISSING_SUBLICENSE,
    GammaPixLicenseError.NO_SUBLICENSE,
    GammaPixLicenseError.EXECUTABLE_MISMATCH,
  };

  @Override
  public int getActionRequests() {
    // Reports no pending request unless shouldFail fires, in which case it asks for
    // reinitialization.
    int lActionRequest = ActionRequest.NONE.toId();
    if (shouldFail()) {
      lActionRequest = ActionRequest.REINTIALIZATION_REQUIRED.toId();
    }
    return lActionRequest;
  }

  @Override
  public int setActionRequests(int actionRequests) {
    // Ignores the requested bits and always reports 0.
    return 0;
  }

  @Override
  public int clearActionRequests(int actionRequest) {
    return GammaPixError.STATUS_NORMAL.toId();
  }

  @Override
  public String getReflectionData() {
    return "";
  }

  @Override
  public void clearReflectionData() {

  }

  @Override
  public boolean isAvailable(int capability) {
    // Every capability is reported as available, whatever id is passed.
    return true;
  }

  @Override
  public String getLicenseUrl() {
    return "D6000.txt";
  }

  @Override
  public void Destroy() {

  }

  @Override
  public int getStatus() {
    // Returns the status last stored in mState. The setOption overloads never store into it; they
    // only compute a return value.
    return mState.toId();
  }

  @Override
  public int clearStatus() {
    // Also clears the license error, so getLicenseError reports NOWHERE after this call.
    mState = GammaPixError.STATUS_NORMAL;
    mLicenseError = GammaPixLicenseError.NOWHERE;
    return mState.toId();
  }

  @Override
  public String updateRegistration(String serialNumber, String registrationCode, String firmwareVersion, int[] registrationUpdate) {
    // Builds one simulated camera update per element of registrationUpdate. Each update is named
    // by its index, and the element values themselves are never read.
    final int lRegistrationUpdatedCalibrated = GammaPixError.REGISTRATION_UPDATED_CALIBRATED.toId();
    final int lRegistrationUpdatedDefault = GammaPixError.REGISTRATION_UPDATED_DEFAULT.toId();
    final int lUnsupportedOption = GammaPixError.MISSING_OPTIONS.toId();
    final int lActionFailed = GammaPixError.ACTION_FAILED.toId();
    final int[] updatedPossibilities = {
      lRegistrationUpdatedCalibrated,
      lRegistrationUpdatedDefault,
      lUnsupportedOption,
      lActionFailed,
      GammaPixError.UPDATE_NOT_NEEDED.toId(),
    };

    final int[] possibilities = {lUnsupportedOption, lActionFailed};
    // Presizing to registrationUpdate.length avoids regrowth. An empty array yields no updates, so
    // the method returns "[]".
    ArrayList<CameraUpdate> updateList = new ArrayList<>(registrationUpdate.length);
    for (int i = 0; i < registrationUpdate.length; i++) {
      // The shouldFail branch can pick any of five outcomes, including both "updated" codes.
      // Otherwise the status is always MISSING_OPTIONS or ACTION_FAILED.
      if(shouldFail()) {
        updateList.add(new CameraUpdate(Integer.toString(i), updatedPossibilities[mRandom.nextInt(updatedPossibilities.length)]));
      } else {
        updateList.add(new CameraUpdate(Integer.toString(i), possibilities[mRandom.nextInt(possibilities.length)]));
      }
    }

    // Joins the generate() output of each update inside brackets. A comma is added only when
    // another entry follows, so two updates A and B give "[A,B]" with no trailing comma.
    StringBuilder listBuilder = new StringBuilder("[");
    for (int i = 0; i < updateList.size(); i++) {
      listBuilder.append(updateList.get(i).generate());
      if (i + 1 < updateList.size()) {
        listBuilder.append(",");
      }
    }
    listBuilder.append("]");
    return listBuilder.toString();
  }

  @Override
  public String updateResults(String serialNumber, String timestamp, String imageUrl) {
    // Echoes the serial number and does not use the timestamp or image URL.
    return serialNumber;
  }

  @Override
  public boolean fileWrite(String filename) {
    return false;
  }

  @Override
  public String fileRead(String filename) {
    return "Unused";
  }

  @Override
  public int setOption(int option, boolean value) {
    /* Only the returned state reflects the option; the stored state is left unchanged */
    GammaPixError lState = mState;
    // A status is computed only while the layer is uninitialized. It is UNSUPPORTED_OPTION if
    // shouldFailOption fires and STATUS_NORMAL otherwise. In any other state the current status id
    // is returned unchanged.
    if (lState == GammaPixError.SYSTEM_NOT_INITIALIZED) {
      if (shouldFailOption()) {
        lState = GammaPixError.UNSUPPORTED_OPTION;
      } else {
        lState = GammaPixError.STATUS_NORMAL;
      }
    }
    return lState.toId();
  }

  @Override
  public int setOption(int option, int value) {
    GammaPixError lState = mState;
    // Same rule as the boolean overload; the option number and value are not used.
    if (lState == GammaPixError.SYSTEM_NOT_INITIALIZED) {
      if (shouldFailOption()) {
        lState = GammaPixError.UNSUPPORTED_OPTION;
      } else {
        lState = GammaPixError.STATUS_NORMAL;
      }
    }
    return lState.toId();
  }

  @Override
  public int setOption(int option, float value) {
    GammaPixError lState = mState;
    // Same rule as the other numeric overloads.
    if (lState == GammaPixError.SYSTEM_NOT_INITIALIZED) {
      if (shouldFailOption()) {
        lState = GammaPixError.UNSUPPORTED_OPTION;
      } else {
        lState = GammaPixError.STATUS_NORMAL;
      }
    }
    return lState.toId();
  }

  @Override
  public int setOption(int option, String value) {
    GammaPixError lState = mState;

    if (lState == GammaPixError.SYSTEM_NOT_INITIALIZED) {
      // The script id is recorded only while the state is SYSTEM_NOT_INITIALIZED. It must
      // therefore be set before initialize or clearStatus, because both switch the state to
      // STATUS_NORMAL. It is also not recorded while the constructor's LICENSE_UNAVAILABLE is in
      // effect.
      if (option == 2560) {
        /* (2560) this mimics behavior around the script id */
        mScriptType = value;

        /* This needs to mimic the expected script behavior */
        switch (value) {
          // An unrecognized script id still becomes mScriptType, but it leaves
          // mRemainingNumberOfStages at its previous value, which is 0 on a fresh instance.
          case ThreePhase:
            mRemainingNumberOfStages = 3;
            break;
          case RapidFire:
            mRemainingNumberOfStages = 10;
            break;
          case SingleStage:
            mRemainingNumberOfStages = 1;
            break;
          case Background:
            mRemainingNumberOfStages = 4;
            break;
          default:
            break;
        }

        // For the script option a failure is ACTION_FAILED rather than UNSUPPORTED_OPTION. The
        // script type and stage count set above are kept either way.
        if (shouldFail()) {
          lState = GammaPixError.ACTION_FAILED;
        } else {
          lState = GammaPixError.STATUS_NORMAL;
        }
      } else {
        if (shouldFailOption()) {
          lState = GammaPixError.UNSUPPORTED_OPTION;
        } else {
          lState = GammaPixError.STATUS_NORMAL;
        }
      }
    }
    return lState.toId();
  }

  @Override
  public int triggerResult(float doseRate, float sigma, boolean failed) {
    // Ignores its arguments and reports 0, as do triggerFailure and throwError below.
    return 0;
  }

  @Override
  public int triggerFailure(int onStage) {
    return 0;
  }

  @Override
  public int throwError(int errorToThrow) {
    return 0;
  }

  @Override
  public int getHeight() {
    // Frame dimensions are reported as 0, as is the width below.
    return 0;
  }

  @Override
  public int getWidth() {
    return 0;
  }

  @Override
  public int initialize(String settingsFilePath) {
    // Resets mState to STATUS_NORMAL even after the constructor's license failure. When shouldFail
    // fires, the status and the license error are drawn independently from their lists.
    mState = GammaPixError.STATUS_NORMAL;
    GammaPixError[] lPossibilities = {
      GammaPixError.SYSTEM_ALREADY_INITIALIZED,
      GammaPixError.INVALID_LICENSE,
      GammaPixError.LICENSE_UNAVAILABLE,
      GammaPixError.MISSING_OPTIONS,
      GammaPixError.ACTION_FAILED,
      GammaPixError.UNSUPPORTED_OPTION,
      GammaPixError.DIMENSION_MISMATCH,
      GammaPixError.INVALID_VALUE,
    };
    if (shouldFail()) {
      mState = lPossibilities[mRandom.nextInt(lPossibilities.length)];
      mLicenseError = PossibleLicenseErrors[mRandom.nextInt(PossibleLicenseErrors.length)];
    }

    return mState.toId();
  }

  @Override
  public int initializeStage() {
    // Fails only with ACTION_FAILED; otherwise the stage starts normally.
    mState = GammaPixError.STATUS_NORMAL;

    /* We just need to fail sometimes so we can get ACTION_FAILED in the code before we go on */
    if(shouldFail()) {
      mState = GammaPixError.ACTION_FAILED;
    }

    return mState.toId();
  }

  @Override
  public int remainingNumberOfStages() {
    // completeAnalysis decrements this counter on every call, so after the final stage it can go
    // to zero or below.
    return mRemainingNumberOfStages;
  }

  @Override
  public int readBackground() {
    // A failed read reports UNSUPPORTED_ACTION, while a failed storeBackground below reports
    // ACTION_FAILED.
    mState = GammaPixError.STATUS_NORMAL;

    if (shouldFail()) {
      mState = GammaPixError.UNSUPPORTED_ACTION;
    }

    return mState.toId();
  }

  @Override
  public int storeBackground() {
    mState = GammaPixError.STATUS_NORMAL;
    if (shouldFail()) {
      mState = GammaPixError.ACTION_FAILED;
    }
    return mState.toId();
  }

  @Override
  public int numberOfFrames() {
    // Requires mScriptType to have been set through setOption(2560, ...), because equals is called
    // on it. RapidFire always uses 20 frames; other scripts use nextInt(500)+1, which is 1 to 500.
    if(!mScriptType.equals(RapidFire)) {
      mNumberOfFrames = mRandom.nextInt(500) + 1;
    } else {
      mNumberOfFrames = 20;
    }
    // Resetting the count here is what lets process start a new fail-frame choice at index 0. On
    // failure the method returns -1 instead of a frame count.
    mCount = 0;

    if (shouldFail()) {
      mNumberOfFrames = -1;
    }
    return mNumberOfFrames;
  }

  @Override
  public int process(int[] image, int length) {
    mState = GammaPixError.STATUS_NORMAL;

    // The fail frame is chosen only on the first frame of a run, as an index from 0 to
    // mNumberOfFrames-1. Its initial value of -1 matches no count.
    if (mCount == 0){
      /* On the first frame, possibly pick a frame at which to fail */
      if (shouldFail()){
        mFailFrame = mRandom.nextInt(mNumberOfFrames);
      }
    }

    // Example: with 20 frames and mFailFrame 7, the eighth call (mCount 7) returns one of these
    // six errors, and every other call returns STATUS_NORMAL.
    if(mCount == mFailFrame) {
      GammaPixError[] lPossibilities = {
        GammaPixError.REUSED_FRAME,
        GammaPixError.EMPTY_FRAME,
        GammaPixError.ACTION_FAILED,
        GammaPixError.HIGH_MEDIAN,
        GammaPixError.GAIN_CHANGE,
        GammaPixError.FRAME_NOT_DARK,
      };

      mState = lPossibilities[mRandom.nextInt(lPossibilities.length)];
    }

    // The count is incremented after the comparison, so the first frame of a run has index 0.
    mCount++;

    return mState.toId();
  }

  @Override
  public int process(byte[] image, int length) {
      // Shares mCount and mFailFrame with the int[] overload, so mixing the two advances a single
      // frame sequence. The image contents and length are not read.
      mState = GammaPixError.STATUS_NORMAL;

      if (mCount == 0){
        /* On the first frame, possibly pick a frame at which to fail */
        if (shouldFail()){
          mFailFrame = mRandom.nextInt(mNumberOfFrames);
        }
      }

      if(mCount == mFailFrame) {
        GammaPixError[] lPossibilities = {
          GammaPixError.REUSED_FRAME,
          GammaPixError.EMPTY_FRAME,
          GammaPixError.ACTION_FAILED,
          GammaPixError.HIGH_MEDIAN,
          GammaPixError.GAIN_CHANGE,
          GammaPixError.FRAME_NOT_DARK,
        };

        mState = lPossibilities[mRandom.nextInt(lPossibilities.length)];
      }

      mCount++;

      return mState.toId();
  }

  @Override
  public int completeAnalysis() {
    mState = GammaPixError.STATUS_NORMAL;

    GammaPixError[] lPossibilities;

    // Pre-decrement means the final branch runs on the call that takes the counter below 1. For
    // example, ThreePhase starts at 3, goes to 2 and then 1 on intermediate calls, and reaches 0
    // on the third call. SingleStage finishes on its first call, and RapidFire on its tenth.
    if (--mRemainingNumberOfStages < 1) {
      // no more stages
      if (mScriptType.equals(ThreePhase) || mScriptType.equals(SingleStage) || mScriptType.equals(RapidFire)) {
        if (shouldFail()) {
          mState = GammaPixError.INSUFFICIENT_DATA;
        } else {
          lPossibilities = new GammaPixError[] {
            GammaPixError.RADIATION_DETECTED,
            GammaPixError.NO_RADIATION_DETECTED,
            GammaPixError.MARGINAL_DETECTION,
            GammaPixError.BAD_MOMENTS
          };
          mState = lPossibilities[mRandom.nextInt(lPossibilities.length)];
        }
      } else if (mScriptType.equals(Background)) {
        if(shouldFail()) {
          lPossibilities = new GammaPixError[] {
            GammaPixError.BACKGROUND_USABLE,
            GammaPixError.INSUFFICIENT_DATA,
          };
          mState = lPossibilities[mRandom.nextInt(lPossibilities.length)];
        } else {
          mState = GammaPixError.BACKGROUND_READY;
        }
      }
    } else {
      // still have N number of stages to run.
      if(shouldFail()) {
        // An intermediate failure can still report a detection status, not only an error.
        lPossibilities = new GammaPixError[] {
          GammaPixError.TOO_MANY_BAD_FRAMES,
          GammaPixError.INSUFFICIENT_DATA,
          GammaPixError.RADIATION_DETECTED,
          GammaPixError.MARGINAL_DETECTION
        };
        mState = lPossibilities[mRandom.nextInt(lPossibilities.length)];
      } else {
        /* The process is not complete, request the next stage. */
        if (mScriptType.equals(ThreePhase)) {
          // CONTINUE appears twice, so two of the three picks continue to the next stage and one
          // reports RADIATION_DETECTED early.
          lPossibilities = new GammaPixError[] {
            GammaPixError.CONTINUE,
            GammaPixError.RADIATION_DETECTED,
            GammaPixError.CONTINUE
          };
          mState = lPossibilities[mRandom.nextInt(lPossibilities.length)];
        } else if(mScriptType.equals(RapidFire)) {
          // RapidFire's intermediate picks match its final ones, so none of its ten stages returns
          // CONTINUE.
          lPossibilities = new GammaPixError[] {
            GammaPixError.RADIATION_DETECTED,
            GammaPixError.NO_RADIATION_DETECTED,
            GammaPixError.MARGINAL_DETECTION,
            GammaPixError.BAD_MOMENTS
          };
          mState = lPossibilities[mRandom.nextInt(lPossibilities.length)];
        } else {
          // Reached by Background and by unrecognized script types while stages remain.
          mState = GammaPixError.CONTINUE;
        }
      }
    }

    // Saved so that getResults can build a report for the most recent analysis outcome.
    mCompleteResult = mState;
    return mState.toId();
  }

  @Override
  public int saveStats() {
    mState = GammaPixError.STATUS_NORMAL;
    return mState.toId();
  }

  @Override
  public int getLicenseError() {
    return mLicenseError.toId();
  }

  @Override
  public long getLicenseExpiry() {
    // Works in Unix seconds. lWeek is 86400*7 = 604800, so the expiry is exactly one week before
    // or after now.
    long lUnixTime = System.currentTimeMillis() / 1000L;
    long lReturn;
    int lWeek = 86400 * 7;
    if (shouldFail()) {
      lReturn = lUnixTime - lWeek;
    } else {
      lReturn = lUnixTime + lWeek;
    }
    return lReturn;
  }

  @Override
  public String getResults() {
    String lToReturn = "";
    // completeAnalysis must have run first, because switching on a null enum throws
    // NullPointerException. Any other status, such as CONTINUE or BACKGROUND_READY, returns an
    // empty string.
    switch (mCompleteResult) {
      case NO_RADIATION_DETECTED: {
        // back ground + noise
        float[] possibilities = {0f, 0.0001f, 0.001f};
        // The base lies in [0, 0.001). For example, nextDouble 0.5 times 0.001 gives 0.0005. With
        // sigma 1.5 the bounds become -1.4995 and 1.5005, so the lower bound can be negative.
        double base = mRandom.nextDouble() * possibilities[(mRandom.nextInt(possibilities.length))];
        // sigma is drawn from [0, 7.5) and is the same for the lower and upper bounds passed to
        // Result.
        double sigma = (7.5 * mRandom.nextDouble());
        Result complete = new Result(
          "Build Simulated",
          getRandomReading(),
          ResultPresented.CLEAR,
          true,
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          Utilities.getIsoTimeString(),
          true,
          "mSv/hr",
          base,
          base - sigma,
          base + sigma,
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          AnnualUnit.WEEKS,
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          "SomeMode",
          false,
          64,
          Utilities.getIsoTimeString(),
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          null
        );

        lToReturn = complete.generate();
        break;
      }
      case RADIATION_DETECTED: {
        // Radiation results draw their scale from 0.01 up to 1000, so the base ranges below 1000,
        // and the result is presented as ALARM.
        float[] possibilities = {0.01f, 0.1f, 1f, 10f, 100f, 1000f};
        double base = mRandom.nextDouble() * possibilities[(mRandom.nextInt(possibilities.length))];
        double sigma = (7.5 * mRandom.nextDouble());

        Result complete = new Result(
          "Build Simulated",
          getRandomReading(),
          ResultPresented.ALARM,
          true,
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          Utilities.getIsoTimeString(),
          true,
          "mSv/hr",
          base,
          base - sigma,
          base + sigma,
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          AnnualUnit.WEEKS,
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          "SomeMode",
          false,
          64,
          Utilities.getIsoTimeString(),
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          null
        );

        lToReturn = complete.generate();
        break;
      }
      case MARGINAL_DETECTION: {
        // Marginal results keep the base below 0.001 and are presented as UNCLEAR.
        float[] possibilities = {0.0001f, 0.001f};
        double base = mRandom.nextDouble() * possibilities[(mRandom.nextInt(possibilities.length))];
        double sigma = (7.5 * mRandom.nextDouble());

        Result complete = new Result(
          "Build Simulated",
          getRandomReading(),
          ResultPresented.UNCLEAR,
          true,
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          Utilities.getIsoTimeString(),
          true,
          "mSv/hr",
          base,
          base - sigma,
          base + sigma,
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          AnnualUnit.WEEKS,
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          "SomeMode",
          false,
          64,
          Utilities.getIsoTimeString(),
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          null
        );

        lToReturn = complete.generate();
        break;
      }
      case BAD_MOMENTS: {
        // Uses the shared tickValues scale, so the base can range from 0 up to below 1000.
        double base = mRandom.nextDouble() * tickValues[(mRandom.nextInt(tickValues.length))];
        double sigma = (7.5 * mRandom.nextDouble());

        Result complete = new Result(
          "Build Simulated",
          getRandomReading(),
          ResultPresented.BAD_MOMENTS,
          true,
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          Utilities.getIsoTimeString(),
          true,
          "mSv/hr",
          base,
          base - sigma,
          base + sigma,
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          AnnualUnit.WEEKS,
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          "SomeMode",
          false,
          64,
          Utilities.getIsoTimeString(),
          mRandom.nextDouble(),
          mRandom.nextDouble(),
          null
        );
        lToReturn = complete.generate();
        break;
      }
      default:
        break;
    }
    return lToReturn;
  }

  private BackgroundReading getRandomReading() {
    // Each call builds a fresh reading with new random numbers and eight independently drawn
    // ImageStats. The last four arguments are passed as null.
    BackgroundReading reading = new BackgroundReading(
      Utilities.getUnixTimeString(),
      mRandom.nextDouble(),
      getRandomImageStats(),
      getRandomImageStats(),
      mRandom.nextInt(),
      mRandom.nextInt(),
      mRandom.nextInt(),
      mRandom.nextInt(),
      getRandomImageStats(),
      getRandomImageStats(),
      getRandomImageStats(),
      getRandomImageStats(),
      getRandomImageStats(),
      getRandomImageStats(),
      mRandom.nextInt(),
      null,
      null,
      null,
      null
    );
    return reading;
  }

  private ImageStats getRandomImageStats() {
    // All seven statistics are independent nextDouble() draws in [0, 1).
    return new ImageStats(
      mRandom.nextDouble(),
      mRandom.nextDouble(),
      mRandom.nextDouble(),
      mRandom.nextDouble(),
      mRandom.nextDouble(),
      mRandom.nextDouble(),
      mRandom.nextDouble()
    );
  }

  /**
   * Reports failure only when all five draws exceed ProbabilityOfSuccessPercent. Because &&
   * short-circuits, drawing stops at the first draw that does not.
   */
  private boolean shouldFailOption() {
    return (mRandom.nextInt(100) > ProbabilityOfSuccessPercent)
      && (mRandom.nextInt(100) > ProbabilityOfSuccessPercent)
      && (mRandom.nextInt(100) > ProbabilityOfSuccessPercent)
      && (mRandom.nextInt(100) > ProbabilityOfSuccessPercent)
      && (mRandom.nextInt(100) > ProbabilityOfSuccessPercent);
  }
}
