/*
 * Simulates a radiation reading: instead of measuring, it sends the device's location to a server,
 * turns the returned dose rate into a Result, and runs a timed AsyncTask that reports progress for
 * each stage. The state machine calls measureRadiation, analyzing, interrupted and complete with
 * events. START_MEASUREMENT starts a background thread that posts the location and, in parallel,
 * starts the first stage, whose task ends by raising STAGE_COMPLETE and so reaches completeStage.
 * The posting thread and the analysis share mResult through m_resultLock: postToServer stores the
 * result and notifies, and completeAnalysis on the final stage waits for it.
 */
package com.alteno.gammapix.simreading;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.alteno.AppConfig;
import com.alteno.gammapix.DoseRateUnit;
import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.Licensing;
import com.alteno.gammapix.Locks;
import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.ReadingsManager;
import com.alteno.gammapix.Registration;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.location.LocationJsons;
import com.alteno.gammapix.location.LocationListener;
import com.alteno.gammapix.reading.Reading;
import com.alteno.gammapix.reading.ReadingListener;
import com.alteno.gammapix.reading.ReadingRequest;
import com.alteno.gammapix.state.Event;
import com.alteno.magnesium.AnnualUnit;
import com.alteno.magnesium.BackgroundReading;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class SimReading extends Reading
{
    /**
     * Compared against the dose rate after conversion to milliRads per hour, not against the
     * millisievert value.
     */
    protected static final double ALARM_DOSE_RATE = 0.05;
    /**
     * Ticks per second of stage time: the progress task sleeps 100 ms per tick, so a 5-second
     * stage gives 50 ticks.
     */
    protected static final int FACTOR = 10;
    /**
     * Guards mResult between the posting thread, which notifies, and completeAnalysis, which
     * waits.
     */
    protected final Object m_resultLock = new Object();
    /**
     * A location older than this (30 s) counts as stale in postToServer.
     */
    private final long GPS_MIN_FRESHNESS_MSEC = TimeUnit.SECONDS.toMillis(30);
    protected final GammaPixError mResultStatus = GammaPixError.NO_RESULT_YET;
    protected Result mResult = null;
    protected int mStageDuration = 0;
    protected int mTotalStages = 1;
    protected int mStageCount = 0;
    /**
     * Remaining ticks of the current stage; it is not reset on RESUME, so a new task continues
     * from where a cancelled one stopped.
     */
    protected int mCount = 0;
    protected int mTotalCount = 0;
    protected GetMeasurementTask mGetMeasurementTask = null;
    protected ReadingRequest mReadingRequest = null;
    /**
     * Set after a strong first-stage level so stage 1 runs once more; while set, startStage does
     * not advance mStageCount.
     */
    private final AtomicBoolean mIsRepeating = new AtomicBoolean(false);
    private final Locks mLock;

    private final LocationListener mLocationListener;

    /**
     * Rounds to sig significant digits with HALF_UP, e.g. signify(0.12345, 3) gives 0.123.
     */
    private static float signify(double input, int sig)
    {
        BigDecimal bd = new BigDecimal(input);
        bd = bd.round(new MathContext(sig));
        return (float) bd.doubleValue();
    }

    public SimReading(LocationListener locationListener, ReadingRequest readingRequest, ReadingListener listener)
    {
        super(readingRequest, listener);
        mLock = new Locks(listener.getContext());
        mLocationListener = locationListener;
        mReadingRequest = readingRequest;

        // If the device is already deactivated, only onDeactivate is called and LIBRARY_CREATED is
        // never raised.
        if (AppConfig.get().STORE_EXPIRY)
        {
            if (Settings.isDeviceDeactivated(mListener.getContext()))
                mListener.onDeactivate();
            else
            {
                // check the license in the background
                Thread t = new Thread()
                {
                    public void run()
                    {
                        String appKey = Settings.getAppKey(mListener.getContext());
                        String deviceName = Settings.getDeviceName(mListener.getContext());
                        String registration = new Registration(mListener.getContext(), appKey, deviceName).generateXml();
                        Licensing licensing = new Licensing();
                        // Status 0 stores the license expiry; any other status deactivates the
                        // device.
                        int status = licensing.verifyLicense(mListener.getContext(), registration, appKey);
                        if (status == 0)
                            Settings.setLicenseExpiry(mListener.getContext(), licensing.getExpiry());
                        else
                            mListener.onDeactivate();
                    }
                };
                t.start();
                // Raised at once, without waiting for the license check thread to finish.
                mListener.triggerEvent(Event.LIBRARY_CREATED);
            }
        }
        else
            mListener.triggerEvent(Event.LIBRARY_CREATED);
    }

    protected void measureRadiation(Event event)
    {
        if (event == Event.START_MEASUREMENT)
        {
            Thread t = new Thread()
            {
                public void run()
                {
                    boolean postStatus = false;

                    // Up to 5 attempts, stopping at the first success; each attempt can itself
                    // wait up to 30 seconds for a location.
                    for (int i = 0; i < 5 && !postStatus; i++)
                        postStatus = postToServer(mListener.getContext(), true);

                    if (!postStatus)
                    {
                        Utilities.Log("Failed 5 times");
                        networkError();
                    }

                }
            };
            t.start();

            // The countdown starts without waiting for the server result; completeAnalysis copes
            // with mResult still being null.
            startStage();
        }
        else if (event == Event.STAGE_COMPLETE)
            completeStage();
        else if (event == Event.RESUME)
        {
            mGetMeasurementTask = new GetMeasurementTask();
            // Starts a fresh task that resumes from the remaining mCount and leaves mStageCount
            // alone.
            mGetMeasurementTask.execute();
        }
    }

    /**
     * Returns true only when a usable location was sent and the server reply produced a non-null
     * Result; a disabled location service, no listener, no location, poor accuracy, a stale fix or
     * an exception all return false.
     */
    protected boolean postToServer(Context context, boolean stopPositionManagerWhenDone)
    {
        if (!isLocationEnabled(context))
        {
            Utilities.Log("location is not enabled");
            return false; // not enabled
        }
        if (mLocationListener != null)
        {
            Utilities.Log("positionManager != null");
            boolean wrongAccuracy;

            // One counter serves both wait loops, so together they poll at most 30 times, about
            // one second apart.
            int wait = 0;
            Location gpsLocation = mLocationListener.getLocation();
            while(gpsLocation == null && wait++ < 30)
            {
                // first, check if we have a location
                Utilities.LogDetailed("SimReading", "postToServer", "gpsLocation = " + Utilities.toString(gpsLocation));
                // wait for a little bit
                try
                {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(1L));
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                    break;
                }
                gpsLocation = mLocationListener.getLocation();
            }

            // at this point, we either have a location or we gave up
            // the attempts used so far count against the accuracy wait below

            wrongAccuracy = (gpsLocation != null && gpsLocation.hasAccuracy()); // true if we have a location that reports its accuracy
            // Keeps polling while the fix is worse than 30 m or older than 30 s; a fix without
            // accuracy skips this loop and is rejected just below.
            while (wrongAccuracy && wait++ < 30 &&
                    ((gpsLocation.getAccuracy() > 30) || ((System.currentTimeMillis() - gpsLocation.getTime() > GPS_MIN_FRESHNESS_MSEC))))
            {
                Utilities.Log("positionManager accuracy issue");
                Utilities.Log("gpsLocation.hasAccuracy():  " + gpsLocation.hasAccuracy());
                Utilities.Log("gpsLocation.getAccuracy():  " + gpsLocation.getAccuracy());
                Utilities.Log("how long ago (sec):         " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - gpsLocation.getTime()));
                try
                {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(1L));
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    break;
                }
                gpsLocation = mLocationListener.getLocation();
            }
            if (stopPositionManagerWhenDone) mLocationListener.stop();
            // A null location passes this test and falls through to the "Could not get a location"
            // branch, which also returns false.
            if (gpsLocation != null && (!gpsLocation.hasAccuracy() || gpsLocation.getAccuracy() > 30 || ((System.currentTimeMillis() - gpsLocation.getTime() > GPS_MIN_FRESHNESS_MSEC))))
            {
                Utilities.Log("positionManager accuracy issue, giving up");
                return false;
            }
            else
            {
                try
                {
                    if (gpsLocation != null)
                    {
                        LocationJsons json = new LocationJsons(mLocationListener);
                        JSONObject main = new JSONObject();
                        main.put("version", 1);
                        main.put("location", new JSONObject(json.getLocation().generate()));
                        main.put("groupId", Settings.getGroupId(context));

                        List payout = Utilities.packagePayload(context, main.toString());
                        // The payload carries version 1, the location JSON and the group id, and
                        // is sent to the upload URL with "/source" appended.
                        JSONObject jsonResults = ReadingsManager.exchangeJsonWithServer(context, Settings.getUploadUrl(context) + "/source", payout);
                        synchronized (m_resultLock)
                        {
                            mResult = createGammaPixResult(jsonResults);
                            // Wakes completeAnalysis if it is waiting on the final stage.
                            m_resultLock.notify();
                        }
                        if (mResult == null)
                        {
                            Utilities.Log("Null result");
                            return false;
                        }
                        else
                            return true;
                    }
                    else
                        Utilities.Log("Could not get a location");
                }
                catch (Exception e)
                {
                    Utilities.Log("Post Exception" + e.getMessage());
                }
            }
        }
        else
        {
            Utilities.Log("positionManager == null");
        }

        return false;
    }


    protected void networkError()
    {
        mListener.triggerEvent(Event.NETWORK_LICENSE_FAILED);
    }

    /**
     * Sets the tick count from mStageDuration and publishes the stage number; a repeat of stage 1
     * keeps the same number.
     */
    protected void startStage()
    {
	    mTotalCount = mCount = mStageDuration * FACTOR;

        if (!mIsRepeating.get())
            mStageCount++;

        mListener.onUpdateStage(mStageCount, mTotalStages);

        mGetMeasurementTask = new GetMeasurementTask();
        mGetMeasurementTask.execute();
    }

    protected void completeStage()
    {
        Utilities.Log("Complete Stage");
        // On the last stage it skips analysis here and hands over to analyzing through
        // MEASUREMENT_COMPLETE.
        if (mStageCount == mTotalStages)
            mListener.triggerEvent(Event.MEASUREMENT_COMPLETE);
        else
        {
            // Any result other than the three handled below, including ACTION_FAILED, is reported
            // as a network or license failure.
            GammaPixError results = completeAnalysis();
            if (results == GammaPixError.CONTINUE)
                startStage();
            else if (results == GammaPixError.RADIATION_DETECTED)
                mListener.triggerEvent(Event.RADIATION_DETECTED);
            else if (results == GammaPixError.INSUFFICIENT_DATA)
                mListener.triggerEvent(Event.INSUFFICIENT_DATA);
            else
                networkError();
        }
    }

    boolean isLocationEnabled(Context context)
    {
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        // A provider query that throws counts as disabled; either provider being on is enough.
        try{gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);} catch(Exception ignored){}

        try{network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);} catch(Exception ignored) {}

        return gps_enabled || network_enabled;
    }

    /**
     * Returns null for a negative dose rate or when parsing fails, for example when "units" or
     * "doseRate" is missing.
     */
    private Result createGammaPixResult(JSONObject jsonObject)
    {
        Utilities.Log(jsonObject.toString());
        Result result = null;
        try
        {
            RadiationUnit ru = RadiationUnit.parse(jsonObject.getString("units"));
            float doseRate = (float)jsonObject.getDouble("doseRate");
            if (ru == RadiationUnit.RADS)
                doseRate = DoseRateUnit.MILLIRADS.toMilliSieverts(doseRate);

            String doseRateString = Double.toString(doseRate);
            Utilities.Log("Checking for silly numbers: " + doseRateString);
            // Double.toString uses E notation for magnitudes below 0.001, so such tiny readings
            // are set to 0.
            if (doseRateString.contains("E-"))
                doseRate = 0; // silly number due to limited decimal places


            if (doseRate >= 0.0)
            {
                // Check for alarms

                ResultPresented resultPresented = ResultPresented.CLEAR;
                double milliRadsHr = DoseRateUnit.MILLISIEVERTS.toMilliRads(doseRate);
                if (milliRadsHr > ALARM_DOSE_RATE)
                    resultPresented = ResultPresented.ALARM;

                // Range is 10% of the reading either way, or 0.003 when the reading is zero
                float doseRateDelta = (doseRate > 0.0f ? 0.10f * doseRate : 0.003f);
                // Example: a dose rate of 0.2 gives delta 0.02, so the range is 0.18 to 0.22; a
                // rate of 0 gives 0 to 0.003, with the low end clamped at zero.
                float doseRateLow = Math.max(signify(doseRate - doseRateDelta, 3), 0.0f);
                float doseRateHigh = signify(doseRate + doseRateDelta, 3);

                double doseRateMsv = doseRate;
                double doseRateMsvLow = doseRateLow;
                double doseRateMsvHigh = doseRateHigh;
                double altDoseRateLow = signify(doseRateMsvLow / 0.0003536390600045631, 3);
                double altDoseRateHigh = signify(doseRateMsvHigh / 0.0003536390600045631, 3);

                // Per Year Values
                float hoursPerYearDeltas[] = {1.0f, 12.0f, 52.0f, 365.0f, 8766.0f, 525960.0f, 31557600.0f};
                float converters[] = {0.5f, 0.667f, 8.67f, 26.1f, hoursPerYearDeltas[3], hoursPerYearDeltas[4], hoursPerYearDeltas[5]};
                String unitStrings[] = {"years", "months", "weeks", "days", "hours", "minutes", "seconds"};

                int index = 0;
                // Picks the first unit whose threshold altDoseRateHigh does not exceed. Example:
                // 10 passes 0.5, 0.667 and 8.67 but not 26.1, so index is 3 before the step back.
                while (index < hoursPerYearDeltas.length && altDoseRateHigh > converters[index])
                    ++index;

                // Back up one to give a bit of slop, i.e., we want the 0.5-5 hours rather than 500-5000 minutes
                if (index > 0)
                    --index;

                String resultUnitsString = unitStrings[index];
                // Continuing the example: index 2 gives "weeks" and 52 / 10 = 5.2; a zero low
                // value gives a yearly low of 0 instead of dividing by zero.
                double yearlyDoseRateHigh = signify(hoursPerYearDeltas[index] / altDoseRateHigh, 3);
                double yearlyDoseRateLow = (altDoseRateLow > 0.0 ? signify(hoursPerYearDeltas[index] / altDoseRateLow, 3) : 0.0);
                BackgroundReading readingsInfo = new BackgroundReading(Utilities.getUnixTimeString(), Double.NaN, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, null, null, null, null, null, null, Integer.MIN_VALUE, null, null, null, null);

                result = new Result("Simulation",
                        readingsInfo,
                        resultPresented,
                        false,
                        -1.0,
                        -1.0,
                        null,
                        false,
                        DoseRateUnit.MILLISIEVERTS.getUnit() + "/h",
                        doseRateMsv,
                        doseRateMsvLow,
                        doseRateMsvHigh,
                        altDoseRateLow,
                        altDoseRateHigh,
                        AnnualUnit.fromString(resultUnitsString),
                        yearlyDoseRateLow,
                        yearlyDoseRateHigh,
                        -1.0,
                        "Simulation",
                        true,
                        -1,
                        null,
                        -1.0,
                        -1.0,
                        null
                );
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }


    protected GammaPixError completeAnalysis()
    {
        GammaPixError results = GammaPixError.ACTION_FAILED;

        // Before the last stage a missing result only means the server has not replied yet, so the
        // stages continue.
        if (mResult == null)
        {
            if (mStageCount != mTotalStages)
                results = GammaPixError.CONTINUE;
            else
            {
                synchronized (m_resultLock)
                {
                    try
                    {
                        // Waits at most 45 seconds; a notify from postToServer ends the wait
                        // early, and if no result arrives the method returns ACTION_FAILED.
                        if (mResult == null)
                            m_resultLock.wait(TimeUnit.SECONDS.toMillis(45));
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (mResult != null)
        {
            float microSievets = (float)mResult.getRadiationMode();

            int level = Utilities.getLevel(microSievets);
            Utilities.Log("Dose Rate:  " + Double.toString(microSievets) + " level:  " + level);
            Utilities.Log("Stage Count:  " + mStageCount + " mTotalStages:  " + mTotalStages);
            if (mStageCount != mTotalStages)
            {
                // A first-stage level of 4 or more repeats stage 1 once, and a second such reading
                // reports radiation; at stage 2 a level of 3 or more is enough.
                if (mStageCount == 1 && level >= 4)
                {
                    if (mIsRepeating.get())
                        results = GammaPixError.RADIATION_DETECTED;
                    else
                    {
                        mIsRepeating.set(true);
                        results = GammaPixError.CONTINUE;
                    }
                }
                else if (mStageCount == 2 && level >= 3)
                    results = GammaPixError.RADIATION_DETECTED;
                else
                    results = GammaPixError.CONTINUE;
            }
            else
            {
                // On the final stage any level above 1 counts as a detection.
                if (level > 1)
                    results = GammaPixError.RADIATION_DETECTED;
                else
                    results = GammaPixError.NO_RADIATION_DETECTED;
            }
        }
        return results;
    }

    protected void interrupted(Event event)
    {
        if (event == Event.PAUSE_BUTTON)
            shutdown();
        else if (event == Event.RESUME_BUTTON)
            mListener.triggerEvent(Event.RESUME);
    }

    public void shutdown()
    {
        super.shutdown();
        // Cancelling the task skips onPostExecute, so no STAGE_COMPLETE follows a pause.
        if (mGetMeasurementTask != null)
            mGetMeasurementTask.cancel(true);
    }

    protected void analyzing(Event event)
    {
        if (event == Event.MEASUREMENT_COMPLETE)
        {
            Event triggerEvent;

            GammaPixError results = completeAnalysis();
            switch (results)
            {
                case NO_RADIATION_DETECTED:
                    triggerEvent = Event.NO_RADIATION_DETECTED;
                    break;
                case RADIATION_DETECTED:
                    triggerEvent = Event.RADIATION_DETECTED;
                    break;
                case INSUFFICIENT_DATA:
                    triggerEvent = Event.INSUFFICIENT_DATA;
                    break;
                case MARGINAL_DETECTION:
                    triggerEvent = Event.RESULTS_UNCLEAR;
                    break;
                default:
                    // Reached when completeAnalysis returns ACTION_FAILED or CONTINUE, for example
                    // when no server result came within 45 seconds.
                    Utilities.Log("UNEXPECTED RESULT from completeAnalysis:  " + mResultStatus);
                    triggerEvent = Event.ANALYSIS_FAILED;
            }
            mListener.triggerEvent(triggerEvent);
        }
        else if (event == Event.RADIATION_DETECTED)
            mListener.triggerEvent(Event.RADIATION_DETECTED);
    }

    protected void complete(Event event)
    {
        // Shows results only when a Result exists and the event is not back, registration or
        // results-ready.
        if (event != Event.BACK_BUTTON && event != Event.REGISTERED_UI && event != Event.RESULTS_READY && mResult != null)
            if (mListener != null)
                mListener.showResults(mResult, mReadingRequest, true);
    }

    protected Result getResults()
    {
        return mResult;
    }

    class GetMeasurementTask extends AsyncTask<Void, Integer, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            while (mCount-- > 0)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ignored)
                {
                }
                // Progress is the share of ticks used: with 50 ticks the first pass reports 2 and
                // the last reports 100.
                double temp = (float)(mTotalCount - mCount) / mTotalCount * 100.0;
                publishProgress((int)temp);
                if (isCancelled()) break;
            }

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            mListener.onUpdateProgress(progress[0]);
        }

        protected void onPostExecute(Void result)
        {
            // Ends the stage by raising STAGE_COMPLETE, which measureRadiation passes to
            // completeStage.
            mLock.releaseWifiLock();
            mListener.triggerEvent(Event.STAGE_COMPLETE);
        }

    }

}
