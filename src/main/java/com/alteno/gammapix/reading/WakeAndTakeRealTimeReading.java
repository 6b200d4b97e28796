package com.alteno.gammapix.reading;

import com.alteno.gammapix.Locks;
import com.alteno.gammapix.state.Event;

/**
 * Real-time reading of 15 stages of 60 seconds each, kept awake by a wake lock that
 * completeMeasurement releases.
 */
public class WakeAndTakeRealTimeReading extends RealTimeReading
{
    private final int NUMBER_OF_STAGES = 15;
    private final int SECONDS_PER_STAGE = 60;
    private final Locks mLock;
    public WakeAndTakeRealTimeReading(ReadingRequest readingRequest, ReadingListener listener)
    {
        super(readingRequest, listener);
        int duration = NUMBER_OF_STAGES * SECONDS_PER_STAGE; // # of stages times seconds per stage;
        // give a bit extra
        mLock = new Locks(listener.getContext());
        // 15 * 60 + 60 = 960 seconds, one stage longer than the whole run.
        mLock.acquireWakeLock(duration + SECONDS_PER_STAGE); // Don't let Android go to sleep
    }

    protected String getScriptOption()
    {
        // override parent-class method.
        return String.format("{\"numberOfStages\" :%d, \"secondsPerStage\": %d }", NUMBER_OF_STAGES, SECONDS_PER_STAGE);
    }

    protected void completeMeasurement(Event event)
    {
        // release the wake lock acquired in the constructor
        mLock.releaseWakeLock();
        super.completeMeasurement(event);

    }
}
