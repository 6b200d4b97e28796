package com.alteno.gammapix.reading;

import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.Locks;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.state.Event;

import org.json.JSONObject;

/**
 * Single-stage reading that keeps the device awake from construction until completeMeasurement or finishEarly.
 * The requested time is 301 seconds when charging and 37 seconds otherwise.
 */
public class WakeAndTakeReading extends SingleStageReading
{
    private final int WAKE_AND_TAKE_DURATION = 37;
    private final int WAKE_AND_TAKE_DURATION_CHARGING = 301;
    private final Locks mLock;
    private boolean mCharging;

    public WakeAndTakeReading(ReadingRequest readingRequest, ReadingListener listener)
    {
        super(readingRequest, listener);
        mLock = new Locks(listener.getContext());
        mCharging = Utilities.isCharging(listener.getContext());
        int duration = WAKE_AND_TAKE_DURATION;
        if (mCharging) duration = WAKE_AND_TAKE_DURATION_CHARGING;
        // The lock outlasts the reading by a minute: 37 + 60 = 97 seconds on battery, 301 + 60 =
        // 361 when charging.
        duration += 60; // give an extra minute
        mLock.acquireWakeLock(duration);
    }


    protected String getScriptOption()
    {
        String options;
        // Charging state was read once in the constructor, so the script time always matches the
        // wake lock duration.
        int duration = (mCharging ? WAKE_AND_TAKE_DURATION_CHARGING : WAKE_AND_TAKE_DURATION); // requestedTime is in seconds
        Utilities.Log("Wake and Take duration is " + duration);
        try
        {
            JSONObject json = new JSONObject();
            json.put("requestedTime", duration); // in seconds
            if (!mCharging)
                json.put("followUp", true);
            options = json.toString();
        }
        catch (Exception e)
        {
            Utilities.LogException("WakeAndTakeReading", e);
            AutomaticErrorReporting.reportError(e);
            // The fallback keeps the same requestedTime but drops followUp.
            options = "{\"requestedTime\" : " + duration + "}";
        }
        return options;
    }

    protected void finishEarly(Event e)
    {
        // Ending early sends the state machine back to its start.
        mLock.releaseWakeLock();
        mListener.triggerEvent(Event.GOTO_START); // kill 'er!!
    }

    // called after wake and take duration has expired
    protected void countdown(Event event)
    {
        mListener.triggerEvent(Event.COUNTDOWN_EXPIRED); // pass it along
    }
    protected void completeMeasurement(Event event)
    {
        // release the wake lock acquired in the constructor
        mLock.releaseWakeLock();
        super.completeMeasurement(event);

    }

}
