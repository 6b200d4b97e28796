/*
 * Acts as the view side of the GammaPix detection controller. The controller calls the model
 * methods here, often from worker threads, and most of them move onto the UI thread before
 * touching views or dialogs. State changes arrive as Messages whose what and arg1 hold State and
 * Event ordinals. handleMessage copies each one onto a main-looper Handler, and its callback, the
 * inner GuiModel, swaps the child fragment in detectRelativeLayout and sends follow-up events back
 * to the controller. The current ReadingType and the user-cancelled flag are shared by both
 * classes: they decide which child fragment gets progress updates and whether a cargo or radon
 * reading restarts itself. setController must run first, because it creates the GuiModel and
 * Handler that the other methods check for null.
 */
package com.alteno.gammapixapp.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.alteno.AppConfig;
import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.GammaPixControllerCallback;
import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.GammaPixLicenseError;
import com.alteno.gammapix.GammaPixModel;
import com.alteno.gammapix.LicenseUpdateResult;
import com.alteno.gammapix.Notifications;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.state.Event;
import com.alteno.gammapix.state.StateImpl;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.activity.GammaPixActivity;
import com.alteno.gammapixapp.activity.RegistrationActivity;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import java.util.ArrayList;
import java.util.Locale;

public class DetectFragment extends Fragment implements GammaPixModel {

    /**
     * Length of the notification vibration in milliseconds, passed to Vibrator.vibrate by
     * vibrate().
     */
    private static final int VIBRATE_MSEC = 500;
    /**
     * Radon continuous readings stop for a low-battery warning when the battery level is at or
     * below this percentage. The comparison is <=, so exactly 20 already counts as low.
     */
    private static final int MIN_BATTERY_PERCENTAGE = 20;
    private GammaPixControllerCallback mController;
    /**
     * Kind of reading in progress. It is set from the button events at the end of
     * GuiModel.handleMessage and forced to INITIALIZATION when no background exists. It stays null
     * until one of those runs.
     */
    private ReadingType mReadingType;
    private ProgressDialog mResetCameraProgressDialog;
    private ProgressDialog mPrewarmCameraProgressDialog;
    private ShowResultListener mShowResultListener;
    private GuiModel mUIModel;
    /**
     * Set by the SoundPool load-complete listener; beep() stays silent until it is true.
     */
    private boolean mIsSoundLoaded = false;
    private ProgressBar mStartProgressBar;
    /**
     * Set to true when the state machine reaches USER_INTERRUPTED and reset on the next START
     * state. While true, cargo and radon readings do not repeat automatically.
     */
    private boolean userCancelledReading = false;
    /**
     * SoundPool sample ID of the completion sound. The value 0 means not loaded yet, and beep()
     * skips playback for any value at or below 0.
     */
    private int mBellSound;
    private final SoundPool mSoundPool;
    /**
     * Main-looper handler whose callback is GuiModel. It is created in setController, so forwarded
     * messages and the delayed restart tasks all run on the UI thread.
     */
    private Handler mHandler;

    /**
     * Receives the stored result ID when a finished reading is to be displayed rather than
     * repeated.
     */
    public interface ShowResultListener{
        void onResult(long resultID);
    }

    /**
     * The SoundPool is built here, so the final field exists for the whole life of the fragment
     * instance. The sonification usage marks the bell as a short feedback sound rather than media.
     */
    public DetectFragment() {
        // Required empty public constructor
        SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
        soundPoolBuilder.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .build());
        mSoundPool = soundPoolBuilder.build();
        // The listener only flips the loaded flag when the pool finishes loading; playback happens
        // later in beep().
        mSoundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> mIsSoundLoaded = true);
    }

    /**
     * Wires the fragment to the controller in a fixed order: register the model, create GuiModel
     * and the main-looper Handler, and only then send REGISTERED_UI. Callbacks that arrive before
     * mUIModel or mHandler exist are dropped by the null checks in the other methods.
     */
    public void setController(GammaPixControllerCallback controller){
        mController = controller;
        mController.registerModelCallback(this);
        mUIModel = new GuiModel();
        mHandler = new Handler(Looper.getMainLooper(), mUIModel);
        mController.triggerEvent(Event.REGISTERED_UI);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.fragment_detect, container, false);
        result.setBackgroundResource(R.drawable.background_detect);
        mStartProgressBar = result.findViewById(R.id.startProgressBar);
        // Loads the bell only on the first view creation, so a recreated view does not load a
        // second copy into the same pool.
        if (mBellSound == 0)
            mBellSound = mSoundPool.load(requireContext(), R.raw.done,1);
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the SoundPool when the fragment is destroyed. It is created once per fragment
        // instance in the constructor and is not rebuilt.
        mSoundPool.release();
    }

    @Override
    public void handleReadingError(GammaPixError error, GammaPixLicenseError licenseError) {
        // License-related failures are terminal: the reading area is replaced by an
        // ErrorFatalFragment whose variant comes from the license detail. For example,
        // NOW_AFTER_END_DATE shows the expired screen, and any unlisted detail falls to the
        // invalid-license screen.
        if(error == GammaPixError.LICENSE_UNAVAILABLE || error == GammaPixError.INVALID_LICENSE ||
            error == GammaPixError.SLF_MISSING){
            ErrorFatalFragment fragment = new ErrorFatalFragment();
            switch(licenseError) {
                case TOO_MANY_SLFLESS:
                case NETWORK_LICENSE_MISMATCH:
                    fragment.asNoNetwork();
                    break;
                case NOW_AFTER_END_DATE:
                    fragment.asLicenseExpired();
                    break;
                case NOW_BEFORE_START_DATE:
                case NOW_BEFORE_LAST_ACCESS:
                    fragment.asBadDate();
                    break;
                default:
                    fragment.asLicenseInvalid();
            }
            // commitAllowingStateLoss lets the swap go through even after the activity has saved
            // its state, where a plain commit would throw. Every child-fragment swap in this class
            // uses the same call.
            getChildFragmentManager().beginTransaction().replace(R.id.detectRelativeLayout, fragment).commitAllowingStateLoss();
        }
        else {
            // Placeholders keep the debug alert readable when either code is null.
            String errorString = "null error code";
            String licenseErrorString = "null license code";
            if (error != null)
                errorString = error.toString();
            if (licenseError != null)
                licenseErrorString = licenseError.toString();
            if (AppConfig.get().ENABLE_DEBUG)
                Alert(errorString, licenseErrorString);

            // Any non-license error sends the state machine back to START, whether or not the
            // debug alert was shown.
            mController.triggerEvent(Event.GOTO_START);
        }
    }

    @Override
    public void handleStateMachineError(String errstring, StateImpl state, Event event) {
        if (AppConfig.get().ENABLE_DEBUG) {
            // The state name becomes the alert title and the controller's message becomes its
            // body.
            Alert(state.toString(), errstring);
        }
        // Reported in every build, not only in debug builds, with the state and event that failed.
        AutomaticErrorReporting.reportError(new Exception("handleStateMachineError: "+ " " + errstring + " Current State:  " + state + " event:  " + event));
    }

    @Override
    public void setProgressBar(int percent) {
        if(mUIModel != null){
            // Controller callbacks can come from worker threads, so the view update is posted to
            // the UI thread. requireActivity throws if the fragment is no longer attached to an
            // activity.
            requireActivity().runOnUiThread(() -> {
                mUIModel.setProgressBar(percent);
            });
        }
    }

    @Override
    public void setPrewarmProgressBar(int percent) {
        if(mUIModel != null){
            requireActivity().runOnUiThread(() -> {
                // Checked inside the posted task, because finishCameraPrewarm may clear the dialog
                // between posting and running.
                if (null != mPrewarmCameraProgressDialog) {
                    mPrewarmCameraProgressDialog.setProgress(percent);
                }
            });
        }
    }

    @Override
    public void setCountdown(int sec) {
        if(mUIModel != null){
            requireActivity().runOnUiThread(() -> {
                mUIModel.setCountdown(sec);
            });
        }
    }

    @Override
    public void setStageText(int curStage, int totalStages) {
        if(mUIModel != null){
            requireActivity().runOnUiThread(() -> {
                mUIModel.setStageText(curStage,totalStages);
            });
        }
    }

    @Override
    public void addResults(Result results) {
        if(mUIModel != null){
            requireActivity().runOnUiThread(() -> {
                // Real-time results only reach the real-time fragment; GuiModel drops them if that
                // fragment has not been created.
                mUIModel.addResults(results);
            });
        }
    }

    @Override
    public void showResults(long resultID) {
        if(mUIModel != null){
            // Negative result IDs are ignored, so nothing is beeped or shown for them.
            if(resultID >= 0) {
                requireActivity().runOnUiThread(() -> {
                    beep();
                    vibrate();
                    Utilities.Log("showResults:  " + resultID);
                    // GuiModel either passes the ID to the result listener or restarts a repeating
                    // cargo or radon reading. The result screen is dismissed through
                    // DISMISS_BUTTON only when the reading is not repeating.
                    mUIModel.showResults(resultID);
                    if(!goingToRepeatCargoContinuousReading())
                        mController.triggerEvent(Event.DISMISS_BUTTON);
                });
            }
        }
    }

    /**
     * True only in cargo or radon builds, when no cargo inspection metadata is stored and the user
     * has not cancelled since the last START. In that case a finished reading starts again instead
     * of being shown.
     */
    private boolean goingToRepeatCargoContinuousReading(){
        return (AppConfig.get().CARGO_MODE || AppConfig.get().RADON_MODE) &&
                Settings.getCargoInspectionMetadata(getContext()) == null &&
                !userCancelledReading;
    }

    @Override
    public void showErrorResults(ResultPresented result) {
        if(mUIModel != null){
            mUIModel.showErrorResults(result);
        }
    }

    @Override
    public void setUpgradeStage(int stage, int totalStage) {
        if(mUIModel != null){
            requireActivity().runOnUiThread(() -> {
                // Only the upgrade fragment created by upgradeDatabase receives this text; before
                // that call it has no effect.
                mUIModel.setUpgradeStageText(stage, totalStage);
            });
        }
    }

    @Override
    public void upgradeDatabase() {
        if(mUIModel != null){
            requireActivity().runOnUiThread(() -> {
                mUIModel.upgradeDatabase();
            });
        }

    }

    @Override
    public void updateDatabase() {
        if(mUIModel != null){
            requireActivity().runOnUiThread(() -> {
                mUIModel.updateDatabase();
            });
        }
    }

    @Override
    public void upgradeSettings() {
        if(mUIModel != null){
            requireActivity().runOnUiThread(() -> mUIModel.upgradeSettings());
        }
    }

    @Override
    public void deactivateDevice() {
        // Shown on the UI thread. OK opens RegistrationActivity and finishes the host activity, so
        // Back does not return to it.
        requireActivity().runOnUiThread(() -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity());
            dialog.setTitle(getString(R.string.store_device_deactivated_title))
                    .setMessage(getString(R.string.store_device_deactivated))
                    .setIcon(R.drawable.icon);

            dialog.setPositiveButton(getText(R.string.button_ok), (p1, p2) -> {
                Context context = requireActivity().getApplicationContext();
                Intent pIntent = new Intent(context, RegistrationActivity.class);
                startActivity(pIntent);
                requireActivity().finish();

                p1.dismiss();
            });

            dialog.create().show();
        });
    }

    @Override
    public void setNewCalibration(ArrayList<LicenseUpdateResult> updateResults) {
        // One alert is shown for each result with one of the two listed statuses; results with any
        // other status are skipped.
        requireActivity().runOnUiThread(() -> {
            for(LicenseUpdateResult result: updateResults) {
                // status 4: calibration updated, status 2: new calibration
                if(result.getStatus() == 4 ||
                        result.getStatus() == 2) {
                    String detail = requireActivity().getString(R.string.you_now_have_a_calibration);
                    if (result.getStatus() == 4)
                        detail = requireActivity().getString(R.string.calibration_updated);
                    // Built from the camera string, a space, the camera number plus one and
                    // another space, then the facing text. A camera index of 0 is therefore shown
                    // as 1.
                    String cameraName = getString(R.string.camera) + " " +
                            String.format(Locale.getDefault(), "%d", result.getCameraNumber() + 1) + " ";
                    if (result.isFrontFacing())
                        cameraName += requireActivity().getString(R.string.camera_front_facing);
                    else
                        cameraName += requireActivity().getString(R.string.camera_rear_facing);
                    Utilities.showAlert(requireContext(), cameraName, detail);
                }
            }
            // Clearing the flag after the loop keeps the REGISTERED handling in GuiModel from
            // showing the same alerts again.
            Settings.clearCalibrationUpdated(requireContext());
        });
    }

    /**
     * Plays the completion sound if sound notifications are enabled. The settings check runs on
     * the calling thread and the audio work runs on a new thread.
     */
    void beep() {
        final Activity activity = requireActivity();
        if (activity == null) return;
        if(!Settings.isUsingSoundNotifications(activity)) return;
        Thread thr = new Thread() {
            public void run() {
                AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                if(audioManager == null)
                    return;
                if(mSoundPool == null || mBellSound<=0)
                    return;
                float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                // Plays at the notification stream's relative volume; for example, level 5 of a
                // maximum 15 gives about 0.33 for both channels.
                float volume = actualVolume / maxVolume;
                // Is the sound loaded already?
                if(!mIsSoundLoaded){
                    // If the sample has not finished loading, the beep is skipped rather than
                    // queued.
                    return;
                }
                // Priority 1, no loop, normal playback rate.
                mSoundPool.play(mBellSound, volume, volume, 1, 0, 1f);
            }
        };
        thr.start();
    }

    /**
     * Vibrates for VIBRATE_MSEC when vibration notifications are enabled and the device reports a
     * vibrator. The service lookup runs on a separate thread.
     */
    void vibrate() {

        final Activity activity = requireActivity();
        if (activity == null) return;
        if(!Settings.isUsingVibrateNotification(requireContext())) return;

        Thread thr = new Thread() {
            public void run() {
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                if(vibrator == null)
                    return;
                if(vibrator.hasVibrator())
                    vibrator.vibrate(VIBRATE_MSEC);
            }
        };
        thr.start();
    }

    /**
     * Simple alert used by the debug paths for reading and state-machine errors, built and shown
     * on the UI thread.
     */
    void Alert(final String title, final String body) {
        final Activity activity = requireActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                AlertDialog alert = new AlertDialog.Builder(activity).create();
                // The title is set only when it is non-empty.
                if (title != null && title.length() > 0) {
                    alert.setTitle(title);
                }
                alert.setMessage(body);
                alert.setIcon(R.drawable.icon);
                // The button's listener is empty; pressing it just closes the dialog, as
                // AlertDialog buttons do by default.
                alert.setButton(AlertDialog.BUTTON_NEUTRAL,
                        activity.getString(R.string.button_ok),
                        (dialog, which) -> {
                        });
                alert.show();
            });
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        if(mHandler != null)
            mHandler.sendMessage(Message.obtain(message));
        return false;
    }

    public void setShowResultListener(ShowResultListener listener){
        mShowResultListener = listener;
    }

    private void showCameraRecovery() {
        // The dialog is built on the calling thread and only shown on the UI thread. It is
        // cancelable and indeterminate, is opened by a GAIN_CHANGE interruption, and is closed by
        // RESUME or GAIN_ERROR.
        mResetCameraProgressDialog = new ProgressDialog(requireContext());
        mResetCameraProgressDialog.setTitle(R.string.camera);
        mResetCameraProgressDialog.setMessage(getString(R.string.caption_camera_recovery));
        mResetCameraProgressDialog.setCancelable(true);
        mResetCameraProgressDialog.setIndeterminate(true);

        requireActivity().runOnUiThread(() -> mResetCameraProgressDialog.show());
    }

    private void finishCameraRecovery() {
        // Clearing the field after dismissing makes repeated calls do nothing.
        requireActivity().runOnUiThread(() -> {
            if (null != mResetCameraProgressDialog) {
                mResetCameraProgressDialog.dismiss();
                mResetCameraProgressDialog = null;
            }
        });
    }

    /**
     * Horizontal dialog opened by PREWARM_START. setPrewarmProgressBar drives its bar, and
     * PREWARM_STOP closes it.
     */
    private void showCameraPrewarm() {
        mPrewarmCameraProgressDialog = new ProgressDialog(requireContext());
        mPrewarmCameraProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mPrewarmCameraProgressDialog.setTitle(R.string.camera);
        mPrewarmCameraProgressDialog.setMessage(getString(R.string.caption_camera_prewarm));
        mPrewarmCameraProgressDialog.setCancelable(true);
        // Null formats hide the number and percent labels, leaving only the bar.
        mPrewarmCameraProgressDialog.setProgressNumberFormat(null);
        mPrewarmCameraProgressDialog.setProgressPercentFormat(null);

        requireActivity().runOnUiThread(() -> mPrewarmCameraProgressDialog.show());
    }

    private void finishCameraPrewarm() {
        requireActivity().runOnUiThread(() -> {
            if (null != mPrewarmCameraProgressDialog) {
                mPrewarmCameraProgressDialog.dismiss();
                mPrewarmCameraProgressDialog = null;
            }
        });
    }

    /**
     * Handler callback that handles every state change on the main looper and tracks the child
     * fragments shown in detectRelativeLayout. Each field keeps the last fragment of its kind, so
     * later controller callbacks for progress, stage text, countdown and real-time results can
     * reach it. Each field is null until the matching state first creates it.
     */
    private final class GuiModel implements Handler.Callback{

        private ProgressBarFragment mProgressBarFragment = null;
        private ProgressBarFragment mUpgradeDatabaseProgressBarFragment = null;
        private CountdownFragment mCountdownFragment= null;
        private RealTimeFragment mRealTimeFragment= null;
        private InitializationFragment mInitializationFragment= null;
        private MeasureFragment mMeasureFragment = null;

        GuiModel(){
        }

        /**
         * Fixed-length reading types (single stage, three stage, initialization, background
         * augmentation) report to the progress-bar fragment. Every other type, including no type
         * yet, goes to the real-time fragment.
         */
        public void setProgressBar(int val){
            if(mReadingType == ReadingType.SINGLE_STAGE_SECS ||
                    mReadingType == ReadingType.THREE_STAGE ||
                    mReadingType == ReadingType.INITIALIZATION ||
                    ReadingType.AUGMENT_BACKGROUND == mReadingType) {
                if(mProgressBarFragment != null)
                    mProgressBarFragment.setProgressBar(val);
            }
            else{
                if(mRealTimeFragment != null)
                    mRealTimeFragment.setProgressBar(val);
            }
        }

        public void upgradeSettings(){
            // The start progress bar is hidden once an upgrade screen takes over the reading area.
            getChildFragmentManager().beginTransaction().replace(R.id.detectRelativeLayout, UpgradeFragment.newInstance(1)).commitAllowingStateLoss();
            if(mStartProgressBar != null)
                mStartProgressBar.setVisibility(View.GONE);
        }

        public void upgradeDatabase(){
            // Kept in a field so setUpgradeStageText can update this fragment's text later.
            mUpgradeDatabaseProgressBarFragment = ProgressBarFragment.newInstance(1);//assume stage 1
            if(mUpgradeDatabaseProgressBarFragment != null) {
                getChildFragmentManager().beginTransaction().replace(R.id.detectRelativeLayout, mUpgradeDatabaseProgressBarFragment).commitAllowingStateLoss();
                if(mStartProgressBar != null)
                    mStartProgressBar.setVisibility(View.GONE);
            }
        }

        public void updateDatabase(){
            // Unlike the upgrade fragment, this one is not kept in a field.
            ProgressBarFragment updateFragment = ProgressBarFragment.newInstance(5);
            if(updateFragment != null) {
                getChildFragmentManager().beginTransaction().replace(R.id.detectRelativeLayout, updateFragment).commitAllowingStateLoss();
                if(mStartProgressBar != null)
                    mStartProgressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Uses the same routing by reading type as setProgressBar.
         */
        public void setStageText(int curStage, int totalStages){
            if(mReadingType == ReadingType.SINGLE_STAGE_SECS ||
                    mReadingType == ReadingType.THREE_STAGE ||
                    mReadingType == ReadingType.INITIALIZATION ||
                    ReadingType.AUGMENT_BACKGROUND == mReadingType) {
                if (mProgressBarFragment != null)
                    mProgressBarFragment.setStageText(curStage, totalStages);
            }
            else{
                if(mRealTimeFragment != null)
                    mRealTimeFragment.setStageText(curStage,totalStages);
            }
        }

        public void addResults(Result result){
            if(mRealTimeFragment != null){
                mRealTimeFragment.addRealTimeResults(result);
            }
        }

        public void showResults(long id){
            if(mRealTimeFragment != null){
               // For real-time readings the run time is added to the stored total first; for
               // example, a stored 300 plus a run of 60 saves 360.
               int runningTime = mRealTimeFragment.getFinalResults().getRunningTime();
               Settings.setRunningRealtimeReadingTime(requireContext(),Settings.getRunningRealTimeReadingTime(requireContext())+runningTime);
            }
            // A repeating reading first returns to START, then restarts on a timer posted to
            // mHandler.
            if(goingToRepeatCargoContinuousReading()) {
                mController.triggerEvent(Event.GOTO_START);
                // Radon builds show a warning when the battery is at or below 20%. If the device
                // is charging, accumulation resumes after ten minutes (600000 ms); if not, no
                // restart is scheduled.
                if(AppConfig.get().RADON_MODE && Utilities.getBatteryPercentage(requireContext()) <= MIN_BATTERY_PERCENTAGE){
                    String description = requireContext().getString(R.string.battery_low_charging_instructions);
                    boolean autoResume = true;
                    if(!Utilities.isDeviceCharging(requireContext())) {
                        description = requireContext().getString(R.string.battery_low_not_charging_description);
                        autoResume = false;
                    }
                    showAlert(requireContext(), requireContext().getString(R.string.battery_low_warning),description);
                    if(autoResume){
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mController.triggerEvent(Event.ACCUMULATE);
                            }
                        }, 10 * 60 * 1000);//resume accumulation after 10 minutes
                    }
                } else {
                    // With enough battery, or in cargo builds where the battery is not checked, a
                    // new real-time reading starts after one second.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mController.triggerEvent(Event.REAL_TIME_BUTTON);
                        }
                    }, 1000);
                }
            }
            else if(mShowResultListener != null)
                mShowResultListener.onResult(id);
        }

        public void setCountdown(int sec){
            // Only an existing countdown fragment is updated; otherwise the value is dropped.
            if(mCountdownFragment != null)
                mCountdownFragment.setCountdownSec(sec);
        }

        public void setUpgradeStageText(int curStage, int totalStages){
            if(mUpgradeDatabaseProgressBarFragment != null){
                mUpgradeDatabaseProgressBarFragment.setUpdateText(curStage, totalStages);
            }
        }

        public void showErrorResults(ResultPresented result){
            // Every call shows the fatal-error screen in its bad-moments variant, replacing
            // whatever is in the reading area.
            ErrorFatalFragment fragment = new ErrorFatalFragment();
            fragment.asBadMoments();
            getChildFragmentManager().beginTransaction().replace(R.id.detectRelativeLayout, fragment).commitAllowingStateLoss();
        }

        @Override
        public boolean handleMessage(@NonNull Message msg) {

            // msg.what is read as a State ordinal and arg1 as an Event ordinal, so both enums must
            // match the sender's order. An out-of-range value throws
            // ArrayIndexOutOfBoundsException.
            com.alteno.gammapix.state.State  state = com.alteno.gammapix.state.State.values()[msg.what];
            Event event = Event.values()[msg.arg1];
            Utilities.LogDetailed("DetectFragment::GuiModel", "handleMessage", state + " from " + event);
            //set back ground according to state
            if(event == Event.REGISTERED){
                if(Settings.isCalibrationUpdated(requireContext()))
                    setNewCalibration(Settings.getLicenseUpdateResults(requireContext()));
                //stop progress bar busy waiting for it to be enabled
                if(mInitializationFragment != null)
                    mInitializationFragment.stopProgressBar();
                if(mMeasureFragment != null)
                    mMeasureFragment.stopProgressBar();
                if(mStartProgressBar != null)
                    mStartProgressBar.setVisibility(View.GONE);
            }

            switch (state){
                case GET_LIBRARY:

                    // While the library loads, a busy indicator runs on one screen: the
                    // initialization screen for initialization or background augmentation,
                    // otherwise the measure screen.
                    if(event == Event.LOADING) {
                        //start progress bar busy waiting for it to be enabled
                        if (ReadingType.INITIALIZATION == mReadingType||ReadingType.AUGMENT_BACKGROUND == mReadingType) {
                            if(mInitializationFragment != null)
                                mInitializationFragment.startProgressBar();
                        } else {
                            if(mMeasureFragment != null)
                                mMeasureFragment.startProgressBar();
                        }
                    }
                    break;
                case START:

                    // A new START clears the cancel flag, so cargo and radon readings may repeat
                    // again.
                    userCancelledReading = false;
                    //start and back ground from main controller
                    boolean grantedPermissions = true;
                    // Background location is required from Android 10 (Q) on, except in radon and
                    // cargo builds. The camera permission is required only when the build uses the
                    // camera, and fine location is always required.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            if(!(AppConfig.get().RADON_MODE || AppConfig.get().CARGO_MODE))
                                grantedPermissions = false;
                        }
                    }
                    if(AppConfig.get().CAMERA)
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            grantedPermissions = false;
                        }

                    // Any missing permission posts a notification that opens this app's system
                    // settings page, and the permissions screen replaces the reading screen.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || !grantedPermissions) {
                        // ask for permissions
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getContext().getPackageName(), null));
                        Notifications.updateAlertNotification(getActivity(), getString(R.string.notification_please_grant_permissions), intent);
                        //show please grant permissions
                        PermissionsFragment fragment = new PermissionsFragment();
                        getChildFragmentManager().beginTransaction().replace(R.id.detectRelativeLayout, fragment).commitAllowingStateLoss();
                    } else {
                        // With all permissions granted, the measure screen appears if a background
                        // exists for the selected camera, whose preference is stored as a numeric
                        // string. Otherwise the reading type is forced to INITIALIZATION and the
                        // initialization screen appears.
                        if(Settings.hasBackground(requireContext(), Integer.parseInt(Settings.getCurrentCameraPreference(requireContext())))){
                            Intent intent = new Intent(getContext(), GammaPixActivity.class);
                            Notifications.updateAlertNotification(getContext(), getString(R.string.notification_monitoring_radiation), intent);
                            mMeasureFragment = new MeasureFragment();
                            getChildFragmentManager().beginTransaction().replace(R.id.detectRelativeLayout, mMeasureFragment).commitAllowingStateLoss();
                        } else {
                            Intent intent = new Intent(getContext(), GammaPixActivity.class);
                            Notifications.updateAlertNotification(getContext(), getString(R.string.notification_needs_initialization), intent);
                            mReadingType = ReadingType.INITIALIZATION;
                            mInitializationFragment = new InitializationFragment();
                            getChildFragmentManager().beginTransaction().replace(R.id.detectRelativeLayout, mInitializationFragment).commitAllowingStateLoss();
                        }
                    }
                    if(mStartProgressBar != null)
                        mStartProgressBar.setVisibility(View.GONE);
                    Context context = requireContext();
                    // In radon builds the sufficient-background alert appears once; the stored
                    // flag keeps it from showing on later START states.
                    if(AppConfig.get().RADON_MODE && Settings.getSuffRadonBackground(context)){
                        if (!Settings.getShownRadonBackgroundAlert(context)) {
                            showAlert(context,
                                    context.getString(R.string.suff_background_alert_title),
                                    context.getString(R.string.suff_background_alert_description));
                            Settings.setShownRadonBackgroundAlert(context, true);
                        }
                    }
                    break;
                case COUNTDOWN:

                    // A cancel is forwarded as COUNTDOWN_CANCELLED; any other event starts a fresh
                    // countdown screen from the configured number of seconds.
                    if(event == Event.CANCEL_BUTTON){
                        mController.triggerEvent(Event.COUNTDOWN_CANCELLED);
                    } else {
                        mCountdownFragment = new CountdownFragment();
                        mCountdownFragment.setCountdownSec(Settings.getCountdownSec(requireContext()));
                        //if background reading then set text
                        if (ReadingType.INITIALIZATION == mReadingType) {
                            // Initialization countdowns show background-reading text, which
                            // depends on whether the device is calibrated.
                            boolean calibrated = Settings.isCalibrated(requireContext());
                            mCountdownFragment.asBackgroundReading(calibrated);
                        }
                        getChildFragmentManager().beginTransaction().replace(R.id.detectRelativeLayout, mCountdownFragment).commitAllowingStateLoss();
                    }
                    break;
                case MEASURE:

                    switch (event) {
                        case RESUME:

                            // Resuming closes any camera-recovery dialog and resumes the bar of
                            // whichever fragment matches the reading type.
                            finishCameraRecovery();
                            if((mReadingType == ReadingType.RAPID_FIRE) || (mReadingType == ReadingType.ACCUMULATE)) {
                                if (mRealTimeFragment != null)
                                    mRealTimeFragment.resumeProgressBar();
                            }
                            else {
                                if(mProgressBarFragment != null)
                                    mProgressBarFragment.resumeProgressBar();
                            }
                            break;
                        case COUNTDOWN_EXPIRED:
                            // No break here: an expired countdown vibrates and then builds the
                            // measuring screen exactly as REGISTERED_UI does.
                            vibrate();
                        case REGISTERED_UI:
                            //start and back ground from main controller
                            if((mReadingType == ReadingType.RAPID_FIRE) || (mReadingType == ReadingType.ACCUMULATE)) {
                                // Rapid-fire and accumulate readings get a real-time screen in its
                                // processing state; other types get a progress bar titled by type.
                                mRealTimeFragment = new RealTimeFragment();
                                mRealTimeFragment.setAsProcessing();
                                getChildFragmentManager().beginTransaction().replace(R.id.detectRelativeLayout, mRealTimeFragment).commitAllowingStateLoss();
                            }
                            else {
                                mProgressBarFragment = ProgressBarFragment.newInstance(0);
                                if (ReadingType.INITIALIZATION == mReadingType) {
                                    // Radon builds label initialization as camera testing; other
                                    // builds label it as background measurement.
                                    if (AppConfig.get().RADON_MODE)
                                        mProgressBarFragment.setTitle(getString(R.string.caption_testing_cameras));
                                    else
                                        mProgressBarFragment.setTitle(getString(R.string.caption_measuring_background));
                                } else if (ReadingType.AUGMENT_BACKGROUND == mReadingType){
                                    mProgressBarFragment.setTitle(getString(R.string.caption_measuring_background));

                                } else {
                                    mProgressBarFragment.setTitle(getString(R.string.caption_measuring_radiation));
                                }
                                getChildFragmentManager().beginTransaction().replace(R.id.detectRelativeLayout, mProgressBarFragment).commitAllowingStateLoss();
                            }
                            // Sent after the new fragment is stored in its field, so progress
                            // callbacks routed by reading type can reach it.
                            mController.triggerEvent(Event.START_MEASUREMENT);
                            break;
                        case PREWARM_START:
                            showCameraPrewarm();
                            break;
                        case PREWARM_STOP:
                            finishCameraPrewarm();
                            break;
                    }
                    break;
                case USER_INTERRUPTED:

                    // Marks the reading as user-cancelled so a cargo or radon reading does not
                    // repeat, then pauses the active bar.
                    userCancelledReading = true;
                    if((mReadingType == ReadingType.RAPID_FIRE) || (mReadingType == ReadingType.ACCUMULATE)) {
                        if(mRealTimeFragment != null)
                            mRealTimeFragment.pauseProgressBar();
                    }
                    else {//take progress bar fragment
                        if(mProgressBarFragment != null)
                            mProgressBarFragment.pauseProgressBar();
                    }
                    if(event == Event.GAIN_CHANGE) {
                        // A gain change also opens the camera-recovery dialog, which RESUME or
                        // GAIN_ERROR closes later.
                        showCameraRecovery();
                    }
                    break;
                case ANALYZING:

                    //start and back ground from main controller
                    if((mReadingType == ReadingType.RAPID_FIRE) || (mReadingType == ReadingType.ACCUMULATE)) {
                        // Analysis restarts the bar of the fragment that matches the reading type.
                        if(mRealTimeFragment != null)
                            mRealTimeFragment.startProgressBar();
                    }
                    else {
                        if(mProgressBarFragment != null)
                            mProgressBarFragment.startProgressBar();
                    }
                    break;
                case COMPLETE:
                    // Only a ready or usable background gets the beep, vibration and
                    // background-established screen; other completion events leave the screen as
                    // it is.
                    if (event == Event.BACKGROUND_READY || event == Event.BACKGROUND_USABLE) {
                        beep();
                        vibrate();
                        getChildFragmentManager().beginTransaction().replace(R.id.detectRelativeLayout, new BackgroundEstablishedFragment()).commitAllowingStateLoss();
                    }
                    break;
                case MEASURE_ERROR:

                    if(mStartProgressBar != null)
                        mStartProgressBar.setVisibility(View.GONE); // Probably an old leak of the start button view
                    ErrorFatalFragment fragment = new ErrorFatalFragment();

                    // The error screen's variant follows the event, and any unlisted event shows
                    // the analysis-failed variant.
                    switch (event) {
                        case INSUFFICIENT_DATA:
                            fragment.asInsufficientData();
                            break;
                        case BAD_CAMERA:
                            fragment.asNoCamera();
                            break;
                        case NETWORK_LICENSE_FAILED:
                            fragment.asNoNetwork();
                            break;
                        default:
                            fragment.asAnalysisFailed();
                    }
                    getChildFragmentManager().beginTransaction().replace(R.id.detectRelativeLayout, fragment).commitAllowingStateLoss();
                    break;
                case BAD_FRAMES:

                    switch (event) {
                        case BAD_FRAME:
                            // Uncovered-camera frames alert the user and show the camera-uncovered
                            // screen.
                            beep();
                            vibrate();
                            CameraUncoveredFragment frag = new CameraUncoveredFragment();
                            getChildFragmentManager().beginTransaction().replace(R.id.detectRelativeLayout, frag).commitAllowingStateLoss();
                            break;
                        case MORE_BUTTON:
                            ErrorMoreFragment frag1 = new ErrorMoreFragment();
                            frag1.asMoreCameraUncovered();
                            // Only this screen is added to the back stack, so Back returns to the
                            // screen shown before it.
                            getChildFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.detectRelativeLayout, frag1).commitAllowingStateLoss();
                            break;
                        case INSUFFICIENT_DATA:
                            // fall through
                        case NOISY_DEVICE:
                            beep();
                            vibrate();
                            ErrorMoreFragment frag2 = new ErrorMoreFragment();
                            frag2.asLowQuality();
                            getChildFragmentManager().beginTransaction().replace(R.id.detectRelativeLayout, frag2).commitAllowingStateLoss();
                            break;
                        case GAIN_ERROR:
                            // A gain error closes the recovery dialog before showing the asChanged
                            // variant of the error screen.
                            finishCameraRecovery();
                            beep();
                            vibrate();
                            ErrorMoreFragment fragment1 = new ErrorMoreFragment();
                            fragment1.asChanged();
                            getChildFragmentManager().beginTransaction().replace(R.id.detectRelativeLayout, fragment1).commitAllowingStateLoss();
                            break;
                    }
                    break;
                case FINISH_EARLY:

                    // Finishing early shows the start progress bar again, after REGISTERED, START,
                    // upgrades or measure errors may have hidden it.
                    if(mStartProgressBar != null)
                        mStartProgressBar.setVisibility(View.VISIBLE); // Probably an old leak of the start button view
                    break;
                case INSPECT_CARGO:

                    InspectCargoFragment cargoFrag = new InspectCargoFragment();
                    getChildFragmentManager().beginTransaction().replace(R.id.detectRelativeLayout, cargoFrag).commitAllowingStateLoss();
                    break;
            }

            // Button events set the reading type after the state switch, so the new type applies
            // from the next message onward, not to the state handled above.
            switch (event) {
                case SINGLE_STAGE_BUTTON:
                    mReadingType = ReadingType.SINGLE_STAGE_SECS;
                    break;
                case THREE_STAGE_BUTTON:
                    mReadingType = ReadingType.THREE_STAGE;
                    break;
                case REAL_TIME_BUTTON:
                    mReadingType = ReadingType.RAPID_FIRE;
                    break;
                case AUGMENT_BACKGROUND:
                    mReadingType = ReadingType.AUGMENT_BACKGROUND;
                    break;
                case ACCUMULATE:
                    mReadingType = ReadingType.ACCUMULATE;
                    break;
            }
            // Always true, marking the message as handled.
            return true;
        }
    }

    @Override
    public String getName() {
        // Fixed name of this model implementation.
        return "DetectFragment";
    }

    private void showAlert(final Context context, final String title, final String body) {
        // Shows nothing when the context is not an Activity; otherwise the dialog is built and
        // shown on that activity's UI thread.
        if(context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(body)
                    .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                        dialog1.dismiss();
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show());
        }
    }
}
