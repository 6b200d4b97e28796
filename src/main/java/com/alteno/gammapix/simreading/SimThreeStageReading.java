/*
 * Runs a three-stage reading whose stages last 3, 6 and 30 seconds, chosen by the current stage
 * count each time a stage starts.
 */
package com.alteno.gammapix.simreading;

import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.location.LocationListener;
import com.alteno.gammapix.reading.ReadingListener;
import com.alteno.gammapix.reading.ReadingRequest;
import com.alteno.gammapix.state.Event;

public class SimThreeStageReading extends SimReading
{
     private static final int[] stageDuration = { 3, 6, 30 };

    public SimThreeStageReading(LocationListener listener, ReadingRequest readingRequest, ReadingListener readingListener) {
        super(listener, readingRequest, readingListener);
        mTotalStages = 3;

   }

    @Override
    protected void finishEarly(Event event) {
        Utilities.Log("mStageCount:  " + mStageCount);
        if (event == Event.CANCEL_BUTTON) {
            // Cancelling with fewer than three stages goes back to start; every other case
            // completes.
            if (mStageCount < 3) mListener.triggerEvent(Event.GOTO_START);
            else complete(event);
        }
        else complete(event);
    }

    @Override
    protected void startStage() {
        // mStageCount indexes the table, so it must be 0, 1 or 2 here; for example, a count of 1
        // gives a 6-second stage.
        mStageDuration = stageDuration[mStageCount];
        super.startStage();
    }
}
