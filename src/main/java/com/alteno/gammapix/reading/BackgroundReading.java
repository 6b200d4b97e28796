/*
 * Runs a background (reference) camera measurement as a chain of listener events. measureRadiation
 * starts the camera and the network license request together, and configures and initializes
 * mGammaPix once both are ready. It then runs stages until mStageCount reaches
 * mTotalNumberOfStages. completeStage and completeMeasurement turn completeAnalysis codes into
 * events. complete stores the background on a worker thread, builds a Reference and, in radon
 * mode, moves on to the next camera or schedules another augment run. Fields inherited from
 * CameraReading are read and changed across these callbacks, which expect START_MEASUREMENT, the
 * readiness events, INITIALIZE_LIBRARY, LIBRARY_INITIALIZED and stage events in that order.
 */
package com.alteno.gammapix.reading;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alteno.AppConfig;
import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.GammaPixLicenseError;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.state.Event;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Reference;

/**
 * Wraps MeasureBackground for phones.
 */
public class BackgroundReading extends CameraReading {

    /**
     * Battery threshold for restarting augment runs: at 20% while charging the restart waits 10
     * minutes, at 20% without charging no restart is posted, and at 21% it restarts after 1 ms.
     */
    private static final int MIN_BATTERY_PERCENTAGE = 20;
    /**
     * Set independently because the license and camera readiness events can arrive in either
     * order; both must be true before the library is initialized.
     */
    private boolean mHasNetworkLicense = false;
    /**
     * Cleared again in setOptions on a dimension mismatch, so the library is re-initialized only
     * after the resized camera reports ready.
     */
    private boolean mHasCamera = false;

    public BackgroundReading(ReadingRequest readingRequest, ReadingListener listener) {
        super(readingRequest, listener);
    }

    @Override
    protected void measureRadiation(Event event) {
        switch(event) {
            case START_MEASUREMENT:
                // Both requests run at once, and each reports back through its own readiness
                // event.
                getNetworkLicense();
                startCameraManager();
                break;
            case CAMERA_READY:
            case NETWORK_LICENSE_READY:
                // CAMERA_READY counts only when a camera manager exists; otherwise the flag stays
                // false and this branch never triggers initialization.
                if (event == Event.CAMERA_READY && mCameraManager != null) {
                    mHasCamera = true;
                } else if (event == Event.NETWORK_LICENSE_READY) {
                    mHasNetworkLicense = true;
                }
                // Whichever readiness event arrives second triggers INITIALIZE_LIBRARY; a repeated
                // event after both flags are set triggers it again.
                if (mHasCamera && mHasNetworkLicense) {
                    mListener.triggerEvent(Event.INITIALIZE_LIBRARY);
                }
                break;
            case INITIALIZE_LIBRARY:
                GammaPixError error = setOptions();
                if (AppConfig.get().LIBRARY_EXPIRY) {
                    // Initialize license storage if no previous set, in case user needs to check expiry date
                    long licenseExpiry = mGammaPix.getLicenseExpiry();
                    // Seeds the stored expiry only when none is stored (value <= 0), so an expiry
                    // saved earlier is kept.
                    if (Settings.getLicenseExpiry(mListener.getContext()) <= 0) {
                        Settings.setLicenseExpiry(mListener.getContext(), licenseExpiry);
                    }
                }
                if (AppConfig.get().LIBRARY_EXPIRY || AppConfig.get().STORE_EXPIRY) {
                    // Test if possibly expired
                    long licenseExpiry = Settings.getLicenseExpiry(mListener.getContext());
                    // Expiry is compared in seconds since the epoch: a stored 1000 with the
                    // current time at 1001 reports NOW_AFTER_END_DATE. A missing value also counts
                    // as expired. The break skips the switch, so setOptions' result is ignored.
                    if (licenseExpiry <= 0 || licenseExpiry < System.currentTimeMillis() / 1000) {
                        mListener.onReadingError(GammaPixError.INVALID_LICENSE, GammaPixLicenseError.NOW_AFTER_END_DATE, mReadingRequest);
                        break;
                    }
                }
                switch (error) {
                    case STATUS_NORMAL:
                        // Stage counters are set here and again in firstStage from the library's
                        // remaining stage count.
                        mTotalNumberOfStages = mGammaPix.remainingNumberOfStages();
                        mStageCount = 1;
                        mListener.triggerEvent(Event.LIBRARY_INITIALIZED);
                        break;
                    case DIMENSION_MISMATCH:
                        // setOptions has already saved the library's dimensions and resized the
                        // camera, so the listener only has to restart.
                        mListener.triggerEvent(Event.DIMENSION_MISMATCH);
                        break;
                    default:
                        mListener.onReadingError(error, GammaPixLicenseError.fromID(mGammaPix.getLicenseError()), mReadingRequest);
                        break;
                }
                break;
            case LIBRARY_INITIALIZED:
                firstStage();
                break;
            case STAGE_COMPLETE:
                completeStage();
                break;
            case RESUME:
                // A positive frame count means firstStage already ran, so resuming just asks for
                // the next frame; otherwise setup restarts from initialization.
                if (mTotalNumberOfPictures > 0) {
                    if (mCameraManager != null) {
                        mCameraManager.readyForNextFrame();
                    }
                }
                else {
                    // jump back to the first state
                    mListener.triggerEvent(Event.INITIALIZE_LIBRARY);
                }
                break;
        }
    }

    @Override
    protected void complete(Event event) {
        // Only a ready or usable background is stored; other completion events are ignored here.
        if (event == Event.BACKGROUND_READY || event == Event.BACKGROUND_USABLE) {
            // The library calls and settings writes run off the calling thread; follow-up events
            // are posted to the main looper below.
            new Thread() {
                public void run() {
                    // storeBackground and getResults have to come before Destroy. Once mGammaPix
                    // is null, the handlers that null-check it fall back to ACTION_FAILED.
                    mGammaPix.storeBackground();
                    String results = mGammaPix.getResults();
                    Context context = mListener.getContext();
                    mGammaPix.Destroy();
                    mGammaPix = null;
                    // Written before the Reference is parsed, so the camera is marked established
                    // even if parsing throws below.
                    Settings.setBackgroundEstablished(context, mReadingRequest.getCameraInfo().getCameraId(), true);
                    try {
                        // If the results cannot be parsed, the catch reports the exception and
                        // skips storing the reference and all radon follow-ups.
                        Reference reference = new Reference(results);
                        Utilities.Log(String.format("Reference quality = %d", reference.getQuality()));
                        mListener.storeReference(reference, mReadingRequest);
                        if (AppConfig.get().RADON_MODE) {
                            if (mReadingRequest.getReadingType() == ReadingType.INITIALIZATION) {
                                // Records the quality of the camera just calibrated before
                                // choosing the next one.
                                Settings.setCameraQuality(context, Settings.getCurrentCameraPreference(context),
                                    reference.getQuality());
                                // Select next camera to calibrate, else use the best
                                int nextCamToInitialize = Utilities.getNextCamToInitialize(context);
                                // -1 means no camera is left to initialize, so the best-scoring
                                // camera becomes current.
                                if (nextCamToInitialize != -1) {
                                    Settings.setCurrentCameraPreference(context, ""+nextCamToInitialize);
                                    // GOTO_START followed by INITIALIZE_BUTTON restarts the whole
                                    // flow for the newly selected camera.
                                    mListener.triggerEvent(Event.GOTO_START);
                                    mListener.triggerEvent(Event.INITIALIZE_BUTTON);
                                } else if (nextCamToInitialize == -1) {
                                    Settings.setCurrentCamToBestCam(context);
                                }

                            }
                            if (mReadingRequest.getReadingType() == ReadingType.AUGMENT_BACKGROUND) {
                                double timeRemaining = reference.getAdditionalRequired();
                                Utilities.Log(String.format("Time required = %f", timeRemaining));
                                // A remaining time of zero or less marks the radon background as
                                // sufficient. The restart logic below still runs either way.
                                if (timeRemaining <= 0) {
                                    Settings.setSuffRadonBackground(context, true);
                                }
                                storeAugmentBackgroundResults(context, reference);

                                // 0% to 20%, charging ->  10 minute wait
                                // 0% to 20%, !charging -> no restart
                                // 21% and up ->           1 millisecond wait

                                if (Utilities.getBatteryPercentage(context) <= MIN_BATTERY_PERCENTAGE) {
                                    if (Utilities.isDeviceCharging(context)) {
                                        // Posting to the main looper delivers the events on the
                                        // main thread although this code runs on the worker. The
                                        // delay is 10 * 60 * 1000 = 600000 ms.
                                        new Handler(Looper.getMainLooper()).postDelayed(
                                                new Runnable() {
                                                    public void run() {
                                                        mListener.triggerEvent(Event.GOTO_START);
                                                        mListener.triggerEvent(Event.AUGMENT_BACKGROUND);
                                                    }
                                                }, 10 * 60 * 1000L); // Wait 10 mins
                                    }
                                    // else -> !charging -> Do Nothing
                                } else {
                                    // The 1 ms delay only hands the restart over to the main
                                    // thread.
                                    new Handler(Looper.getMainLooper()).postDelayed(
                                            new Runnable() {
                                                public void run() {
                                                    mListener.triggerEvent(Event.GOTO_START);
                                                    mListener.triggerEvent(Event.AUGMENT_BACKGROUND);
                                                }
                                            }, 1L); // Wait 1 millisecond
                                }
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        AutomaticErrorReporting.reportError(e);
                    }
                }
            }.start();
        }
    }

    @Override
    protected void completeMeasurement(Event event) {
        if (event == Event.MEASUREMENT_COMPLETE) {
            Event responseEvent;
            // With the library already destroyed, ACTION_FAILED falls into the default case and
            // yields ANALYSIS_FAILED.
            GammaPixError error = GammaPixError.ACTION_FAILED;
            if (mGammaPix != null) {
                error = GammaPixError.fromID(mGammaPix.completeAnalysis());
            }
            switch (error) {
                // Two library codes collapse into one NOISY_DEVICE event for the listener.
                case NOISY_DEVICE:
                case HIGH_THRESHOLDS:
                    responseEvent = Event.NOISY_DEVICE;
                    break;
                case INSUFFICIENT_DATA:
                    responseEvent = Event.INSUFFICIENT_DATA;
                    break;
                case BACKGROUND_READY:
                    responseEvent = Event.BACKGROUND_READY;
                    break;
                case BACKGROUND_USABLE:
                    responseEvent = Event.BACKGROUND_USABLE;
                    break;
                default:
                    Utilities.Log("UNEXPECTED RESULT from completeAnalysis:" + error);
                    responseEvent = Event.ANALYSIS_FAILED;
                    break;
            }
            mListener.triggerEvent(responseEvent);
        }
    }

    @Override
    public GammaPixError setOptions() {
        // Options are applied in sequence, and the first status other than STATUS_NORMAL is
        // returned at once. Later options are then skipped and initialize is never called.
        GammaPixError error = GammaPixError.ACTION_FAILED;
        if (mGammaPix != null) {
            // Passes the script name chosen by getScript.
            error = GammaPixError.fromID(mGammaPix.setOption(2560, getScript()));
        }
        if (GammaPixError.STATUS_NORMAL != error) {
            return error;
        }

        String scriptOption = getScriptOption();
        // getScriptOption here always builds a string, but a null value would simply skip this
        // option.
        if (scriptOption != null) {
            error = GammaPixError.fromID(mGammaPix.setOption(2561, scriptOption));
            if (GammaPixError.STATUS_NORMAL != error) {
                return error;
            }
        }

        // Width and height come from the request's camera resolution, which may have been replaced
        // after an earlier dimension mismatch.
        error = GammaPixError.fromID(mGammaPix.setOption(1089, mReadingRequest.getCameraInfo().getResolution().getWidth()));
        if (GammaPixError.STATUS_NORMAL != error) {
            return error;
        }
        error = GammaPixError.fromID(mGammaPix.setOption(1090, mReadingRequest.getCameraInfo().getResolution().getHeight()));
        if (GammaPixError.STATUS_NORMAL != error) {
            return error;
        }
        error = GammaPixError.fromID(mGammaPix.setOption(1290, "NV21"));
        if (GammaPixError.STATUS_NORMAL != error) {
            return error;
        }

        // Reads the pixel ratio from mCameraManager, so a camera manager has to exist by this
        // point.
        error = GammaPixError.fromID(mGammaPix.setOption(1096, mCameraManager.getPixelRatio()));
        if (GammaPixError.STATUS_NORMAL != error) {
            return error;
        }

        if (AppConfig.get().USE_RAW_HIT_RATE) {
            error = GammaPixError.fromID(mGammaPix.setOption(9, true));
            if (GammaPixError.STATUS_NORMAL != error) {
                return error;
            }
        }

        if (AppConfig.get().WRITE_LOGS) {
            // The returned status is not assigned to error, so this option cannot stop setup.
            GammaPixError.fromID(mGammaPix.setOption(3200, Utilities.GetLogDirectory()));
        }

        error = GammaPixError.fromID(mGammaPix.initialize(mNetworkLicense));
        // The network license is persisted only after a successful initialize, when it is
        // non-empty and either config flag is on.
        if ((AppConfig.get().NETWORK_LICENSE || AppConfig.get().LIBRARY_EXPIRY) &&
                error == GammaPixError.STATUS_NORMAL && !mNetworkLicense.isEmpty()) {
            Settings.setNetworkLicense(mListener.getContext(), mNetworkLicense);
        }

        // On a mismatch the library's own dimensions win. They are saved for this camera, copied
        // into a rebuilt request and applied to the camera, and mHasCamera is cleared. The license
        // flag stays set, so the next CAMERA_READY alone re-triggers initialization.
        if (error == GammaPixError.DIMENSION_MISMATCH) {
            int width = mGammaPix.getWidth();
            int height = mGammaPix.getHeight();
            Settings.updateResolution(mListener.getContext(), mReadingRequest.getCameraInfo().getCameraId(),
                    width, height);
            mReadingRequest = ReadingRequest.UpdateReadingRequestDimensions(mReadingRequest, width, height);
            mHasCamera = false;
            mCameraManager.setSize(mListener.getContext(), width, height);
        }

        return error;
    }

    @Override
    protected void completeStage() {
        Utilities.Log("completeStage");

        // On the last stage the final analysis is left to completeMeasurement through
        // MEASUREMENT_COMPLETE; earlier stages are analysed here.
        if (mStageCount == mTotalNumberOfStages) {
            mListener.triggerEvent(Event.MEASUREMENT_COMPLETE);
        }
        else {
            GammaPixError error = GammaPixError.ACTION_FAILED;
            if (mGammaPix != null) {
                error = GammaPixError.fromID(mGammaPix.completeAnalysis());
            }

            switch (error) {
                case CONTINUE:
                    startStage();
                    break;
                case INSUFFICIENT_DATA:
                    mListener.triggerEvent(Event.INSUFFICIENT_DATA);
                    break;
                case BACKGROUND_READY:
                case BACKGROUND_USABLE:
                    // An intermediate ready or usable result stores the background and keeps
                    // going; only the final stage ends the reading.
                    mGammaPix.storeBackground(); // make the background MeasureBackground needs
                    startStage();
                    break;
                default:
                    Utilities.Log("UNEXPECTED RESULT from completeAnalysis:" + error);
                    mListener.onReadingError(error, GammaPixLicenseError.fromID(mGammaPix.getLicenseError()),
                            mReadingRequest);
                    break;
            }
        }
    }

    @Override
    protected String getScript() {
        String script;
        // Augment readings run CharacterizeBackground; every other reading type runs
        // MeasureBackground.
        if (mReadingRequest.getReadingType() == ReadingType.AUGMENT_BACKGROUND) {
            script = "CharacterizeBackground";
        } else {
            script = "MeasureBackground";
        }
        return script;
    }

    @Override
    protected String getScriptOption() {

        String extraOptions;
        String baseExtraOptions;

        String lengthMultiplierStr = Settings.getBackgroundLengthMultiplier(mListener.getContext());

        // Builds JSON by string concatenation. With a setting of "2" in normal mode the result is
        // { "prewarmFrames": 0, "lengthMultiplier" : 2}, and an augment reading appends ,
        // "augment": true, "numberOfStages" : 8 before the brace.
        baseExtraOptions = "{ \"prewarmFrames\": 0, \"lengthMultiplier\" : ";
        if (AppConfig.get().CARGO_MODE || AppConfig.get().RADON_MODE) {
            // Cargo and radon modes override the stored multiplier. It is inserted unquoted, so
            // the value has to be valid JSON number text.
            lengthMultiplierStr = "10";
        }
        baseExtraOptions += lengthMultiplierStr;

        if (mReadingRequest.getReadingType() == ReadingType.AUGMENT_BACKGROUND) {
            extraOptions = baseExtraOptions + ", \"augment\": true" + ", \"numberOfStages\" : 8}";
        } else {
            extraOptions = baseExtraOptions + "}";
        }
        return extraOptions;
    }

    /**
     * Ending early only returns to the start event and stores nothing.
     */
    @Override
    protected void finishEarly(Event event) { mListener.triggerEvent(Event.GOTO_START); }

    private void firstStage() {
        GammaPixError error = GammaPixError.ACTION_FAILED;
        if (mGammaPix != null) {
            // initializeStage prepares the first stage. On failure the listener gets the status
            // together with the library's license error.
            error = GammaPixError.fromID(mGammaPix.initializeStage());
        }
        if (GammaPixError.STATUS_NORMAL != error) {
            GammaPixLicenseError licenseError = GammaPixLicenseError.fromID(mGammaPix.getLicenseError());
            mListener.onReadingError(error, licenseError, mReadingRequest);
        }
        else {
            mTotalNumberOfStages = mGammaPix.remainingNumberOfStages();
            mStageCount = 1;
            // Tells the listener it is on stage 1 of the total the library reports.
            mListener.onUpdateStage(mStageCount, mTotalNumberOfStages);
            // This count is what RESUME checks to decide between requesting a frame and
            // re-initializing.
            mTotalNumberOfPictures = mGammaPix.numberOfFrames();
            Utilities.Log("setting pictureCount to " + mTotalNumberOfPictures);
            if (mCameraManager != null)
                mCameraManager.readyForNextFrame();
        }
    }

    /**
     * Stored the first parameters from the background. Uses the Fps and the
     * number of seconds required from the background. (From the AugmentBackground feature)
     */
    private void storeAugmentBackgroundResults(Context context, Reference reference) {
        // The cast truncates the remaining time, so 12.7 seconds is stored as 12.
        Settings.setAugmentBackgroundTimeRemaining(context, (long) reference.getAdditionalRequired());
        // Stores a summary text; limit 0.5, good 3, area 1.2 and fps 30.0 give "0.5: 3 on 1.2 fps
        // 30.0".
        Settings.setAugmentBackgroundLimit(context,
                Double.toString(reference.getBackground().getLimit())+": "
                        +Integer.toString(reference.getBackground().getGood())+" on "
                        +Double.toString(reference.getBackground().getArea())+" fps "
                        +Double.toString(reference.getFps()));
    }
}
