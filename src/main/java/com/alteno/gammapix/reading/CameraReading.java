/*
 * Runs a camera-based radiation measurement. It drives a native analysis library through an
 * event-driven sequence: it obtains a license and starts the camera in parallel, initializes the
 * library once both are ready, runs stages of frames, and fetches results at the end. Camera
 * frames arrive through processImage and are passed to the library one at a time, and each next
 * frame is requested only after the current one is handled. The state handlers (countdown,
 * measureRadiation, interrupted, analyzing, complete) advance the sequence by raising events
 * through the listener. Subclasses supply the script, its options and what happens when a stage or
 * the whole measurement completes.
 */
package com.alteno.gammapix.reading;

import android.content.Context;

import androidx.core.util.Pair;

import com.alteno.AppConfig;
import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.GammaPixDummyInterface;
import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.GammaPixInterface;
import com.alteno.gammapix.GammaPixInterfaceLogger;
import com.alteno.gammapix.GammaPixLibrary;
import com.alteno.gammapix.GammaPixLicenseError;
import com.alteno.gammapix.GammaPixService;
import com.alteno.gammapix.Licensing;
import com.alteno.gammapix.Locks;
import com.alteno.gammapix.Registration;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.camera.CameraManager;
import com.alteno.gammapix.camera.FrameRate;
import com.alteno.gammapix.state.Event;
import com.alteno.magnesium.Failure;
import com.alteno.magnesium.Result;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Base for readings that feed camera frames into the library; it acts as the camera's frame
 * callback, so CameraManager calls back into processImage and triggerCameraEvent.
 */
public abstract class CameraReading extends Reading implements CameraManager.ProcessImageCallback {
    /**
     * Created in the constructor and used by every later step; it is never reassigned after
     * construction.
     */
    protected GammaPixInterface mGammaPix;
    /**
     * Set on a background thread by startCameraManager and cleared by shutdown, which is why most
     * uses check for null first.
     */
    protected CameraManager mCameraManager;

    /**
     * Stage total stays -1 until INITIALIZE_LIBRARY succeeds; mStageCount is the 1-based stage
     * shown to the listener.
     */
    protected int mTotalNumberOfStages = -1, mStageCount = 0;
    /**
     * Picture total stays -1 until the first stage starts, which is how the RESUME event tells a
     * running stage apart from one that never began.
     */
    protected int mTotalNumberOfPictures = -1, mPictureCount = 0;

    //Timing
    private FrameRate mFrameRate;

    /**
     * Set when the library reports a fatal frame error; while it is set, incoming frames are
     * ignored until gainChange clears it.
     */
    protected boolean mFatal = false;
    //network license
    protected String mNetworkLicense = "";
    /**
     * Set when the library reports option 3073 as available during setCameraOptions, and passed
     * along with the results.
     */
    protected boolean mCalibrated = false;
    /**
     * This flag and mHasCamera gate INITIALIZE_LIBRARY: both must be true, in either order, before
     * the library is initialized.
     */
    private boolean mHasNetworkLicense = false;
    private boolean mHasCamera = false;
    /**
     * Counts fatal gain changes over the life of this reading; once it reaches the length of
     * GammaPixService.WAIT_ARRAY, the reading gives up with GAIN_ERROR.
     */
    private int mGainChangeCount = 0;

    /**
     * Passed to the library as the script option in setOptions; a non-normal status from it aborts
     * initialization.
     */
    protected abstract String getScript();
    /**
     * May return null, in which case setOptions skips the script-option setting entirely.
     */
    protected abstract String getScriptOption();
    /**
     * Called from analyzing after the camera has already been shut down.
     */
    protected abstract void completeMeasurement(Event completeEvent);
    /**
     * Called when processImage raises STAGE_COMPLETE.
     */
    protected abstract void completeStage();

    /**
     * Posts the packaged JSON to the upload server's "/license" endpoint and returns the response
     * body, one line per "\n", or "" if no attempt succeeds. The loop condition post-increments
     * count, so a failing call is tried up to four times (count 0, 1, 2, then 3 stops it). Non-200
     * statuses and exceptions are only logged and lead to a retry.
     */
    public static String validateWithServer(Context context, String json) {
        boolean success = false;
        int count = 0;
        String license = "";

        // A Wi-Fi lock is acquired on each attempt and released in the outer finally, so it is not
        // held across retries or after returning.
        Locks locks = new Locks(context);

        do {
            try {
                List<Pair<String, String>> toAlgoData = Utilities.packagePayload(context, json);

                String urlParameters = Utilities.getPostDataString(toAlgoData);

                locks.acquireWifiLock();

                //regular post to algo server
                URL algoURL = new URL(Settings.getUploadUrl(context) + "/license");

                HttpURLConnection urlConnection = (HttpURLConnection) algoURL.openConnection();

                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");

                // The length is the UTF-8 byte count, not the character count, so it matches
                // exactly what the writer below sends with the same charset.
                urlConnection.setFixedLengthStreamingMode(urlParameters.getBytes(StandardCharsets.UTF_8).length);

                try {

                    OutputStream outputStream = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));

                    writer.write(urlParameters);
                    writer.flush();

                    writer.close();
                    outputStream.close();

                    // Errors while reading the response are caught here, so success stays false
                    // and the outer loop retries; the inner finally still disconnects.
                    try {
                        int status = urlConnection.getResponseCode();

                        Utilities.LogDetailed("CameraReading", "validateWithServer", "Status: " + status);

                        if (status == HttpURLConnection.HTTP_OK) {

                            BufferedReader reader =
                                    new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            try {
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line).append("\n");
                                }

                                license = sb.toString();

                                Utilities.LogDetailed("CameraReading", "validateWithServer", "response:" + license);

                            } catch (Throwable t) {
                                reader.close();
                                throw t;
                            }

                            // the response was read, so no retry even if closing fails
                            success = true;
                            reader.close();
                        } else {
                            Utilities.LogDetailed("CameraReading", "validateWithServer", "response code not ok");
                        }
                    } catch (Exception e) {
                        Utilities.LogException("registerJsonWithServer", e);
                    }

                } finally {
                    urlConnection.disconnect();
                    Utilities.LogDetailed("CameraReading", "validateWithServer", "urlConnection.disconnect()");
                }
            } catch (Exception e) {
                Utilities.LogException("registerJsonWithServer", e);
            } finally {
                locks.releaseWifiLock();
            }

        } while (!success && count++ < 3);

        return license;
    }

    //==================================================================================================================
    // Lifecycle / Creation
    //==================================================================================================================

    public CameraReading(ReadingRequest readingRequest, ReadingListener readingListener) {
        // The listener's context is used for the license path, settings and locks, so the listener
        // must be usable during construction.
        super(readingRequest, readingListener);

        Context context = readingListener.getContext();

        mGammaPix = createGammaPix(context, Utilities.getLicensePath(context));

        new Locks(context);

        GammaPixError error = GammaPixError.fromID(mGammaPix.getStatus());

        // License failures are reported right away and camera options are not set; in that case
        // LIBRARY_CREATED is never raised.
        if (error == GammaPixError.LICENSE_UNAVAILABLE || error == GammaPixError.INVALID_LICENSE) {
            mListener.onReadingError(error, GammaPixLicenseError.fromID(mGammaPix.getLicenseError()),
                    mReadingRequest);

        } else {
            error = setCameraOptions();

            if (GammaPixError.STATUS_NORMAL != error) {
                mListener.onReadingError(error, GammaPixLicenseError.fromID(mGammaPix.getLicenseError()),
                        mReadingRequest);
            } else {
                //Do not setOptions here.  Wait until the network is ready
                mListener.triggerEvent(Event.LIBRARY_CREATED);
            }
        }
    }


    /**
     * The real library is always constructed first; the test flag replaces it with a dummy, and
     * the debug flag then wraps whichever instance remains in a logging decorator.
     */
    protected GammaPixInterface createGammaPix(Context context, String licensePath) {

        GammaPixInterface gammaPix = new GammaPixLibrary(licensePath);
        if (AppConfig.get().DUMMY_TESTING) {
            gammaPix = new GammaPixDummyInterface();
        }
        if (AppConfig.get().ENABLE_DEBUG) {
            gammaPix = new GammaPixInterfaceLogger(gammaPix);
        }
        return gammaPix;
    }


    /**
     * Sets manufacturer, model and camera id in that order and returns the first non-normal
     * status. Camera id falls back to 0 when there is no request or camera info. It also records
     * and persists the calibration flag.
     */
    protected GammaPixError setCameraOptions() {
        //Manufacturer
        GammaPixError error = GammaPixError.fromID(
                mGammaPix.setOption(1283, AppConfig.get().MANUFACTURER));

        if (GammaPixError.STATUS_NORMAL != error) {
            return error;
        }

        //Model
        error = GammaPixError.fromID(
                mGammaPix.setOption(1284, AppConfig.get().MODEL));

        if (GammaPixError.STATUS_NORMAL != error) {
            return error;
        }

        int id = 0;

        if ((mReadingRequest != null) && (mReadingRequest.getCameraInfo() != null)) {
            id = mReadingRequest.getCameraInfo().getCameraId();
        }

        //Camera id
        error = GammaPixError.fromID(
                mGammaPix.setOption(1285, Integer.toString(id)));

        if (GammaPixError.STATUS_NORMAL != error) {
            return error;
        }


        // mCalibrated is only ever raised here, never cleared, so a missing option leaves it false
        // from its initial value.
        if (mGammaPix.isAvailable(3073)) {
            mCalibrated = true;
        }

        Settings.setCalibrated(mListener.getContext(), mCalibrated);

        return error;
    }


    //==================================================================================================================
    // States
    //==================================================================================================================

    @Override
    protected void countdown(Event event) {

        // Any event other than cancel (re)starts the countdown.
        if (event == Event.CANCEL_BUTTON) {
            stopCountdown();
        } else {
            startCountdown();
        }
    }

    @Override
    protected void measureRadiation(Event event) {
        Utilities.LogThreading();
        Utilities.LogDetailed("CameraReading", "measureRadiation", " Event: " + event.toString());


        switch (event) {
            case START_MEASUREMENT:
                // The license lookup and camera startup both run on their own threads, so
                // NETWORK_LICENSE_READY and CAMERA_READY can arrive in either order.
                getNetworkLicense();
                startCameraManager();
                break;
            case NETWORK_LICENSE_READY:
            case CAMERA_READY:

                // CAMERA_READY only counts while a camera manager exists, so a ready signal
                // arriving after shutdown does not trigger initialization.
                if (event == Event.CAMERA_READY && mCameraManager != null) {
                    mHasCamera = true;
                } else if (event == Event.NETWORK_LICENSE_READY) {
                    mHasNetworkLicense = true;
                }

                if (mHasCamera && mHasNetworkLicense) {
                    mListener.triggerEvent(Event.INITIALIZE_LIBRARY);
                }
                break;
            case INITIALIZE_LIBRARY:

                // setOptions runs before the expiry check, so on DIMENSION_MISMATCH the camera
                // resize has already been started even if the expiry check then fails.
                GammaPixError error = setOptions();

                //check expiry
                if (AppConfig.get().LIBRARY_EXPIRY || AppConfig.get().STORE_EXPIRY) {
                    long settingsExpiry = Settings.getLicenseExpiry(mListener.getContext());

                    if (AppConfig.get().LIBRARY_EXPIRY) {
                        long libraryExpiry = mGammaPix.getLicenseExpiry();
                        //Update expiry the first time around or when library expiry is after stored expiry
                        if (((settingsExpiry == 0) && (libraryExpiry > 0)) || (settingsExpiry < libraryExpiry)) {
                            Settings.setLicenseExpiry(mListener.getContext(), libraryExpiry);
                        }
                    }

                    long now = System.currentTimeMillis() / 1000;
                    // The comparison is in epoch seconds: with a stored expiry of 0 or a value
                    // earlier than now, the reading fails with NOW_AFTER_END_DATE, and the break
                    // leaves the event switch so the setOptions status below is not acted on.
                    if ((settingsExpiry <= 0) || (settingsExpiry < now)) {
                        mListener.onReadingError(GammaPixError.INVALID_LICENSE, GammaPixLicenseError.NOW_AFTER_END_DATE, mReadingRequest);
                        break;
                    }
                }

                switch(error) {
                    case STATUS_NORMAL:
                        // Read before the first stage starts, so it is the full number of stages;
                        // startStage later derives the current stage from it.
                        mTotalNumberOfStages = mGammaPix.remainingNumberOfStages();
                        mStageCount = 1;
                        mListener.triggerEvent(Event.LIBRARY_INITIALIZED);
                        break;
                    case DIMENSION_MISMATCH:
                        // setOptions has already cleared mHasCamera and resized the camera, and
                        // mHasNetworkLicense stays true, so the next CAMERA_READY alone
                        // re-triggers INITIALIZE_LIBRARY.
                        mListener.triggerEvent(Event.DIMENSION_MISMATCH);
                        break;
                    default:
                        mListener.onReadingError(error, GammaPixLicenseError.fromID(mGammaPix.getLicenseError()),
                                mReadingRequest);
                        break;
                }

                break;
            case LIBRARY_INITIALIZED:

                // The background is read once per library initialization, before the first stage.
                mGammaPix.readBackground();
                startStage();

                break;
            case STAGE_COMPLETE:
                completeStage();
                break;
            case RESUME:
                // A positive picture total means a stage was running, so resuming just asks for
                // the next frame; otherwise initialization starts over.
                if (mTotalNumberOfPictures > 0) {
                    if (mCameraManager != null) {
                        mCameraManager.readyForNextFrame();
                    }
                } else {
                    mListener.triggerEvent(Event.INITIALIZE_LIBRARY);
                }
                break;
        }
    }

    @Override
    protected void interrupted(Event event) {
        switch (event) {

            //Causes of interruption
            case GAIN_CHANGE:
                // gainChange shuts the camera down and resets frame counting; a camera restart
                // then brings back CAMERA_READY.
                gainChange();
                break;
            case NETWORK_INVALID_LICENSE:
                // Clearing mHasCamera before shutdown means a later CAMERA_READY is required
                // before the library can be initialized again.
                mHasCamera = false;
                shutdown();
                break;
            case RESTART_CAMERA:
                startCameraManager();
                break;

            //User controlled stuff
            case PAUSE_BUTTON:
                //Interrupt pauses the process but does not interrupt the camera;
                break;
            case RESUME:
                // Re-raised so that the state handling the resumed reading receives RESUME;
                // measureRadiation then continues the stage or reinitializes.
                mListener.triggerEvent(Event.RESUME);
                break;
        }
    }

    @Override
    protected void analyzing(Event event) {

        // The camera is released before the subclass finishes the measurement, and mHasCamera is
        // cleared so no initialization can follow.
        mHasCamera = false;
        shutdown();

        completeMeasurement(event);
    }

    @Override
    protected void complete(Event event) {

        // Results are fetched only for events other than these three, and only when a library
        // instance exists.
        if (event != Event.BACK_BUTTON && mGammaPix != null && event != Event.REGISTERED_UI && event != Event.RESULTS_READY) {
            new Thread() {
                public void run() {

                    Utilities.LogThreading();
                    Utilities.LogDetailed("CameraReading", "complete", "Thread");

                    // Runs off the calling thread; a result string that Result rejects is
                    // reported, and no results are shown.
                    String jsonStr = mGammaPix.getResults();
                    Result result = null;
                    try {
                        result = new Result(jsonStr);
                    } catch (IllegalArgumentException iae) {
                        AutomaticErrorReporting.reportError(iae);
                    }
                    if (result != null) {
                        if (mListener != null) {
                            mListener.showResults(result, mReadingRequest, mCalibrated);
                        }
                    }

                }
            }.start();
        }
    }

    //==================================================================================================================
    // Implementation
    //==================================================================================================================

    @Override
    public synchronized void shutdown() {
        // Nulling the manager makes the null checks elsewhere skip frame requests and ignore a
        // late CAMERA_READY.
        super.shutdown();
        if (mCameraManager != null) {
            mCameraManager.shutdownCamera();
            mCameraManager = null;
        }
    }


    /**
     * Resets the reading so the current stage restarts from frame 0 after the camera is restarted.
     * mGainChangeCount is left alone, so repeated gain changes still run into the limit in
     * processImage.
     */
    protected void gainChange() {
        Utilities.Log("gainChange");
        mHasCamera = false;
        shutdown();
        // Clearing the fatal flag here is what lets processImage accept frames again after the
        // restart.
        mFatal = false;
        mPictureCount = 0;
        if (mGammaPix != null) {
            mGammaPix.clearStatus();
        }
    }

    //==================================================================================================================
    //Web methods
    //==================================================================================================================

    /**
     * Retrieves or verifies the license on a background thread, then triggers the network event.
     */
    protected void getNetworkLicense() {
        Utilities.LogDetailed("CameraReading", "getNetworkLicense", "entered");

        // Exactly one of three paths runs: fetch a network license, verify a stored registration,
        // or continue at once. Each path ends in triggerNetworkEvent, the first two on a
        // background thread.
        if (AppConfig.get().NETWORK_LICENSE) {
            Thread t = new Thread() {
                public void run() {
                    String urlPath = null;
                    String license = null;
                    try {

                        if (mGammaPix != null) {
                            urlPath = mGammaPix.getLicenseUrl();
                        }
                        // The library supplies the key that is appended to the upload server's
                        // network_license query.
                        if ((urlPath == null) || !urlPath.equals("")) {
                            final String urlHome = Settings.getUploadUrl(mListener.getContext()) + "/network_license?key=";

                            if (AppConfig.get().ENABLE_DEBUG) {

                                Utilities.Log("gammaPix.getLicenseUrl() returns " + urlPath);

                                if (urlPath.length() == 0) {
                                    Utilities.Log("urlPath lost!");
                                }

                                Utilities.Log("urlHome+urlPath:'" + urlHome + urlPath + "'");
                            }

                            if ((urlPath != null) && (urlPath.length() > 0)) {
                                int count = 0;
                                // Up to three fetches (count 0, 1, 2); the loop stops at the first
                                // non-null license, and exceptions from a fetch are swallowed so
                                // the next try still runs.
                                do {
                                    try {
                                        Utilities.LogDetailed("CameraReading", "getNetworkLicense",
                                                "try: " + count);

                                        license = Utilities.getRemoteFile(urlHome + urlPath);

                                        Utilities.LogDetailed("CameraReading", "getNetworkLicense",
                                                "license file retrieved: " + Utilities.toString(license));

                                    } catch (Exception e) {
                                        // ignore
                                    }
                                    count++;

                                } while (((license == null) && (count < 3)));

                                // The stored copy is the one setOptions saves after a successful
                                // initialize with a non-empty license.
                                if (license == null) {
                                    // fall back to the stored license
                                    license = Settings.getNetworkLicense(mListener.getContext());
                                }
                            }
                        }

                    } catch (java.lang.Exception e) {

                        if (AppConfig.get().ENABLE_DEBUG) {
                            Utilities.Log("did not retrieve license file:" + e);
                        }
                        // fall back to the stored license
                        license = Settings.getNetworkLicense(mListener.getContext());
                    }

                    // Written from this background thread before triggerNetworkEvent, and read
                    // later by setOptions when INITIALIZE_LIBRARY arrives.
                    mNetworkLicense = license;

                    triggerNetworkEvent();
                }
            };

            t.start();

        } else if (AppConfig.get().STORE_EXPIRY) {
            Utilities.getDeviceId(mListener.getContext());
            final String key = Settings.getAppKey(mListener.getContext());
            String name = Settings.getDeviceName(mListener.getContext());

            // The registration is built on the calling thread, while the XML generation and
            // verification below run on the new thread.
            final Registration registration = new Registration(mListener.getContext(), key, name);

            Thread t = new Thread() {
                public void run() {

                    String xml = registration.generateXml();
                    Licensing licensing = new Licensing();
                    int status = licensing.verifyLicense(mListener.getContext(), xml, key);
                    // Status 0 and Integer.MIN_VALUE both store the verified expiry; any other
                    // status deactivates. The network event fires either way, and the expiry check
                    // in INITIALIZE_LIBRARY then decides.
                    if (status == 0 || status == Integer.MIN_VALUE) {
                        Settings.setLicenseExpiry(mListener.getContext(), licensing.getExpiry());
                    } else {
                        mListener.onDeactivate();
                    }
                    triggerNetworkEvent();
                }
            };

            t.start();

        } else {

            // With neither option enabled, the event fires synchronously, so measureRadiation sees
            // NETWORK_LICENSE_READY while START_MEASUREMENT is still being handled, before the
            // camera is started.
            triggerNetworkEvent();
        }
    }

    //==================================================================================================================
    //Camera methods
    //==================================================================================================================

    protected void startCameraManager() {

        // The manager is built off the calling thread and receives this reading as its callback;
        // the field is assigned only when construction finishes.
        Thread t = new Thread() {
            public void run() {
                mCameraManager = new CameraManager(
                        mReadingRequest.getCameraInfo(),
                        mListener.getContext(),
                        CameraReading.this);
            }
        };
        t.start();
    }


    @Override
    public void setPrewarmProgress(int percent) {
        // Forwards the camera's prewarm percentage to the listener, if one exists.
        if (mListener != null) {
            mListener.onUpdatePrewarmProgress(percent);
        }
    }


    /**
     * Sends script, optional script option, width, height, pixel format, pixel ratio and flag
     * options in order, returning at the first non-normal status, then initializes the library
     * with the network license. Requires a live camera manager for the pixel ratio, which the
     * CAMERA_READY gate provides.
     */
    public GammaPixError setOptions() {
        //Script
        GammaPixError error = GammaPixError.fromID(
                mGammaPix.setOption(2560, getScript()));

        if (GammaPixError.STATUS_NORMAL != error) {
            return error;
        }
        //Script Options
        String extra = getScriptOption();

        if (extra != null) {
            error = GammaPixError.fromID(
                    mGammaPix.setOption(2561, extra));

            if (GammaPixError.STATUS_NORMAL != error) {
                return error;
            }
        }

        //Width
        error = GammaPixError.fromID(
                mGammaPix.setOption(1089, mReadingRequest.getCameraInfo().getResolution().getWidth()));

        if (GammaPixError.STATUS_NORMAL != error) {
            return error;
        }

        //Height
        error = GammaPixError.fromID(
                mGammaPix.setOption(1090, mReadingRequest.getCameraInfo().getResolution().getHeight()));

        if (GammaPixError.STATUS_NORMAL != error) {
            return error;
        }

        //PixelFormat
        error = GammaPixError.fromID(
                mGammaPix.setOption(1290, "NV21"));

        if (GammaPixError.STATUS_NORMAL != error) {
            return error;
        }

        //Pixel Ratio
        error = GammaPixError.fromID(
                mGammaPix.setOption(1096, mCameraManager.getPixelRatio()));

        if (GammaPixError.STATUS_NORMAL != error) {
            return error;
        }

        error = GammaPixError.fromID(
                mGammaPix.setOption(7, true));

        if (GammaPixError.STATUS_NORMAL != error) {
            return error;
        }

        // Option 9 is only sent when the raw hit rate is enabled in the config.
        if (AppConfig.get().USE_RAW_HIT_RATE) {
            error = GammaPixError.fromID(
                    mGammaPix.setOption(9, true));

            if (GammaPixError.STATUS_NORMAL != error) {
                return error;
            }

        }

        //Logs
        if (AppConfig.get().WRITE_LOGS) {
            error = GammaPixError.fromID(
                    mGammaPix.setOption(3200, Utilities.GetLogDirectory() ));
        }
        //General Initialize
        error = GammaPixError.fromID(mGammaPix.initialize(mNetworkLicense));

        // The license is persisted only after the library accepts it, so the fallback in
        // getNetworkLicense always reuses one that initialized successfully.
        if ((AppConfig.get().NETWORK_LICENSE || AppConfig.get().STORE_EXPIRY) && error == GammaPixError.STATUS_NORMAL && !mNetworkLicense.isEmpty()) {
            Settings.setNetworkLicense(this.mListener.getContext(), mNetworkLicense);
        }

        // The library reports the dimensions it wants. They are saved for this camera id, the
        // request is rebuilt with them and the camera is resized; the DIMENSION_MISMATCH status is
        // still returned so measureRadiation can raise its event.
        if (error == GammaPixError.DIMENSION_MISMATCH) {
            //dial in resolution
            int width = mGammaPix.getWidth();
            int height = mGammaPix.getHeight();

            Settings.updateResolution(this.mListener.getContext(), mReadingRequest.getCameraInfo().getCameraId(), width, height);
            mReadingRequest = ReadingRequest.UpdateReadingRequestDimensions(mReadingRequest, width, height);
            //the camera has to report ready again before the library is initialized
            mHasCamera = false;
            mCameraManager.setSize(mListener.getContext(), width, height);
        }
        return error;
    }

    /**
     * Starts the next library stage and requests its first frame; on failure it reports the
     * license error detail instead.
     */
    protected void startStage() {
        GammaPixError error = GammaPixError.fromID(mGammaPix.initializeStage());

        if (GammaPixError.STATUS_NORMAL != error) {

            GammaPixLicenseError licenseError = GammaPixLicenseError.fromID(mGammaPix.getLicenseError());

            mListener.onReadingError(error, licenseError, mReadingRequest);
        } else {
            int remaining = 0;

            remaining = mGammaPix.remainingNumberOfStages();
            // Converts the remaining count into a 1-based position, e.g. with 4 stages in total
            // and 2 remaining, it shows stage 3 of 4.
            mStageCount = mTotalNumberOfStages - remaining + 1;
            mListener.onUpdateStage(mStageCount, mTotalNumberOfStages);

            //Start
            mTotalNumberOfPictures = mGammaPix.numberOfFrames();

            Utilities.Log("setting pictureCount to " + mTotalNumberOfPictures);

            if (mCameraManager != null)
                mCameraManager.readyForNextFrame();
        }
    }


    /**
     * Synchronized, and it fires only in MEASURE, so a license that arrives after leaving
     * measurement is dropped instead of restarting initialization.
     */
    protected synchronized void triggerNetworkEvent() {
        if (mState == com.alteno.gammapix.state.State.MEASURE) {
            mListener.triggerEvent(Event.NETWORK_LICENSE_READY);
        }
    }

    @Override
    public void processImage(final byte[] data, int dataSize, int rotation) {

        // Timing starts on the first frame of a stage and is discarded at stage end or on a fatal
        // error, so each stage gets a fresh measurement.
        if (mFrameRate == null) {
            mFrameRate = new FrameRate();
            mFrameRate.start();
        }
        mFrameRate.tick();

        if (!mFatal) {
            // Only frames the library accepts are counted; a non-fatal error status skips the
            // count, and the next frame is requested below.
            if (mPictureCount < mTotalNumberOfPictures) {

                GammaPixError error = GammaPixError.fromID(
                        mGammaPix.process(data, dataSize));

                if (error == GammaPixError.STATUS_NORMAL) {

                    mPictureCount++;

                    // Progress is truncated toward zero, e.g. 25 of 200 frames gives 12.5, which
                    // becomes 12 percent.
                    int percent = (int) (((float) mPictureCount / (float) mTotalNumberOfPictures) * 100.0);

                    if (AppConfig.get().ENABLE_DEBUG && (mPictureCount % 50 == 0)) {
                        Utilities.LogDetailed("CameraReading", "processImage", "mPictureCount:  " + mPictureCount + "/" + mTotalNumberOfPictures);
                    }

                    mListener.onUpdateProgress(percent);
                } else if (error.isFatal()) {
                    Utilities.LogDetailed("CameraReading", "process", "status.isFatal()");

                    mFrameRate.stop();
                    Utilities.Log(mFrameRate.toString());
                    mFrameRate = null;

                    // The fatal flag stops this stage from counting further frames; any frames
                    // still requested below are logged and ignored until gainChange clears it.
                    mFatal = true;

                    if (error == GammaPixError.GAIN_CHANGE) {

                        mGainChangeCount++;

                        // Each gain change before the limit restarts the camera through the
                        // interrupted state; reaching WAIT_ARRAY's length sends a failure report
                        // and ends with GAIN_ERROR.
                        if (mGainChangeCount < GammaPixService.WAIT_ARRAY.length) {
                            mListener.triggerEvent(Event.GAIN_CHANGE);
                        } else {
                            sendErrorReport();
                            mListener.triggerEvent(Event.GAIN_ERROR);
                        }
                    } else {
                        sendErrorReport();
                        Event event = Event.BAD_FRAME;

                        // All fatal errors other than gain change send a failure report;
                        // noisy-device errors get their own event, and every other fatal error is
                        // treated as a bad frame.
                        if (error == GammaPixError.NOISY_DEVICE) {
                            event = Event.NOISY_DEVICE;
                        }

                        mListener.triggerEvent(event);
                    }
                }
            }

            // proceed to next frame or end stage
            // Check for < not == in case stage aborted due to error
            if (mPictureCount < mTotalNumberOfPictures) {
                if (mCameraManager != null) {
                    mCameraManager.readyForNextFrame();
                }
            } else {
                // The stage is done when the count reaches the target. The counter is reset before
                // STAGE_COMPLETE so the next stage starts from zero, and completeStage decides
                // what happens next.
                mFrameRate.stop();
                Utilities.Log(mFrameRate.toString());
                mFrameRate = null;
                mPictureCount = 0;

                mListener.triggerEvent(Event.STAGE_COMPLETE);
            }
        } else {
            Utilities.Log("Fatal ignoring frame");
        }
    }

    @Override
    public synchronized void triggerCameraEvent(Event event) {
        // Camera events are passed on only while measuring or user-interrupted, so ready or error
        // signals from a camera that is still running after the reading has moved on are dropped.
        if (mState == com.alteno.gammapix.state.State.MEASURE
                || mState == com.alteno.gammapix.state.State.USER_INTERRUPTED) {
            mListener.triggerEvent(event);
        }
    }

    /**
     * Builds a Failure from the library's results on a background thread and hands it to the
     * listener; a string that Failure rejects is reported instead.
     */
    private void sendErrorReport() {
        if (mGammaPix != null && mListener != null) {

            Thread t = new Thread() {
                public void run() {
                    String jsonStr = mGammaPix.getResults();

                    Failure failure = null;
                    try {
                        failure = new Failure(jsonStr);
                    } catch (IllegalArgumentException iae) {
                        AutomaticErrorReporting.reportError(iae);
                    }

                    if (failure != null) {
                        mListener.sendErrorReport(failure, mReadingRequest);
                    }
                }
            };
            t.start();
        }
    }

}
