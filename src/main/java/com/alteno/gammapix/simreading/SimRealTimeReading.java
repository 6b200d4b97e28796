/*
 * Runs a real-time reading as a series of fixed 10-second stages and reports each stage's result
 * as it arrives. On START_MEASUREMENT, and after each finished stage, a background thread posts to
 * the server while the next stage starts. STAGE_COMPLETE leads to completeStage, which waits for
 * mResult, classifies it, and then either starts another stage or signals MEASUREMENT_COMPLETE
 * once mStageCount reaches mTotalStages. A late cancel, or MEASUREMENT_COMPLETE in the analyzing
 * state, runs a final synchronous post and classification that picks the listener's next event.
 */
package com.alteno.gammapix.simreading;

import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.location.LocationListener;
import com.alteno.gammapix.reading.ReadingListener;
import com.alteno.gammapix.reading.ReadingRequest;
import com.alteno.gammapix.state.Event;

import java.util.concurrent.TimeUnit;

public class SimRealTimeReading extends SimReading {
    private static final int INTERVAL_TIME_SECS = 10;

    public SimRealTimeReading(LocationListener listener, ReadingRequest readingRequest, ReadingListener readingListener) {
        super(listener, readingRequest, readingListener);
        // The stage total comes from the request, and completeStage compares mStageCount against
        // it to decide when to stop.
        mTotalStages = readingRequest.getNumberOfRapidFireStages();
    }

    @Override
    protected void measureRadiation(Event event) {
        if (event == Event.START_MEASUREMENT) {
            // Posting runs on its own thread, so startStage below proceeds at once. It makes up to
            // five attempts and calls networkError if all of them fail.
            new Thread() {
                @Override
                public void run() {
                    boolean success = false;
                    for (int i = 0; !success && (i < 5); ++i) {
                        if (success = postToServer(mListener.getContext(), false)) break;
                    }
                    if (! success) networkError();
                }
            }.start();
            startStage();
        }
        else if (event == Event.STAGE_COMPLETE) {
            completeStage();
        }
        else if (event == Event.RESUME) {
            // A new task object is made on every resume rather than reusing the previous
            // mGetMeasurementTask.
            mGetMeasurementTask = new GetMeasurementTask();
            mGetMeasurementTask.execute();
        }
    }

    @Override
    protected void startStage()
    {
        mStageDuration = INTERVAL_TIME_SECS;
        // Cleared before each stage so that completeAnalysis waits for this stage's result instead
        // of reading the previous one.
        mResult = null;
        super.startStage();
    }

    @Override
    protected void completeStage() {
        GammaPixError completionStatus = completeAnalysis();
        switch (completionStatus) {
            case INSUFFICIENT_DATA:
                mListener.triggerEvent(Event.INSUFFICIENT_DATA);
                break;
            case RADIATION_DETECTED:
            case NO_RADIATION_DETECTED:
            case MARGINAL_DETECTION:
                mListener.addResults(getResults());
                // Example: with four rapid-fire stages, stages one to three start another stage
                // here and the fourth triggers MEASUREMENT_COMPLETE.
                if (mStageCount == mTotalStages) {
                    mListener.triggerEvent(Event.MEASUREMENT_COMPLETE);
                }
                else {
                    new Thread() {
                        @Override
                        public void run() {
                            boolean success = false;
                            for (int i = 0; !success && (i < 5); ++i) {
                                if (success = postToServer(mListener.getContext(), false)) break;
                            }
                            if (!success) networkError();
                        }
                    }.start();
                    startStage();
                }
                break;
            // Reached only when completeAnalysis returns ACTION_FAILED, meaning no result arrived
            // within its 30-second wait.
            default:
                Utilities.Log("UNEXPECTED RESULT from completeAnalysis:" + completionStatus);
                mListener.triggerEvent(Event.NETWORK_LICENSE_FAILED);
                break;
        }
    }

    @Override
    protected GammaPixError completeAnalysis()
    {
        GammaPixError completionStatus = GammaPixError.ACTION_FAILED;
        // Waits once, for at most 30 seconds, while holding m_resultLock. If mResult is still null
        // afterwards, the status stays ACTION_FAILED.
        synchronized (m_resultLock) {
            if (mResult == null)  {
                try {
                    m_resultLock.wait(TimeUnit.SECONDS.toMillis(30));
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (mResult != null) {
            // Example: a radiation mode of 0.04 gives NO_RADIATION_DETECTED, while 0.05 or above
            // gives RADIATION_DETECTED.
            if (mResult.getRadiationMode() < 0.05) completionStatus = GammaPixError.NO_RADIATION_DETECTED;
            else completionStatus = GammaPixError.RADIATION_DETECTED;
        }
        return completionStatus;
   }

    @Override
    protected void finishEarly(Event event) {
        Utilities.Log("mStageCount:  " + mStageCount);
        if (event == Event.CANCEL_BUTTON) {
            // Example: cancelling after two stages returns to start, and cancelling after three
            // runs the final analysis.
            if (mStageCount < 3) mListener.triggerEvent(Event.GOTO_START);
            else analyzing(Event.MEASUREMENT_COMPLETE);
        }
        else complete(event);
    }

    @Override
    protected void analyzing(Event event) {
        Utilities.Log("analyzing...");
        if (event == Event.MEASUREMENT_COMPLETE) {
            int i;
            boolean success;
            // Unlike the per-stage posts, this one runs on the calling thread, so classification
            // only starts after up to five attempts. A failure reports networkError, but the
            // analysis still goes ahead.
            for (i = 0, success = false; !success && (i < 5); ++i)  {
                if (success = postToServer(mListener.getContext(), true)) break;
            }
            if (!success) networkError();
            GammaPixError completionStatus = completeAnalysis();
            Event theNextEvent;
            switch (completionStatus) {
                case INSUFFICIENT_DATA:
                    theNextEvent = Event.INSUFFICIENT_DATA;
                    break;
                case RADIATION_DETECTED:
                    theNextEvent = Event.RADIATION_DETECTED;
                    break;
                case NO_RADIATION_DETECTED:
                    theNextEvent = Event.NO_RADIATION_DETECTED;
                    break;
                case MARGINAL_DETECTION:
                    theNextEvent = Event.RESULTS_UNCLEAR;
                    break;
                default:
                    Utilities.Log("UNEXPECTED RESULT from completeAnalysis:  " + completionStatus);
                    theNextEvent = Event.ANALYSIS_FAILED;
                    break;
            }
            mListener.triggerEvent(theNextEvent);
        }
        else if (event == Event.RADIATION_DETECTED) {
            mListener.triggerEvent(Event.RADIATION_DETECTED);
        }
    }
}
