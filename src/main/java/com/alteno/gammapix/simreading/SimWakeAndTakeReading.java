/*
 * Runs a wake-and-take reading with no timed countdown. Starting posts to the server on a
 * background thread and then raises STAGE_COMPLETE, which leads to completeStage.
 */
package com.alteno.gammapix.simreading;

import com.alteno.gammapix.location.LocationListener;
import com.alteno.gammapix.reading.ReadingListener;
import com.alteno.gammapix.reading.ReadingRequest;
import com.alteno.gammapix.state.Event;

public class SimWakeAndTakeReading extends SimReading {

    public SimWakeAndTakeReading (LocationListener listener, ReadingRequest readingRequest, ReadingListener readingListener) {
        super(listener, readingRequest, readingListener);
        mStageCount = 1;
        mStageDuration = readingRequest.getSingleStageSecs();
    }

    @Override
    protected void measureRadiation(Event event) {
        if (event == Event.START_MEASUREMENT) {
            new Thread() {
                @Override
                public void run() {
                    boolean success = false;
                    // The condition i <= 5 allows up to six attempts, and STAGE_COMPLETE is raised
                    // whether or not any attempt succeeded.
                    for (int i = 0; !success && (i <= 5); ++i) {
                        if (success = postToServer(mListener.getContext(), true)) break;
                    }
                    mListener.triggerEvent(Event.STAGE_COMPLETE);
                }
            }.start();
        }
        else if (event == Event.STAGE_COMPLETE) {
            completeStage();
        }
        else if (event == Event.RESUME) {
         }
    }

    @Override
    protected void countdown(Event event) {
        // Expires the countdown straight away, so this reading never waits on a timer.
        mListener.triggerEvent(Event.COUNTDOWN_EXPIRED);        // finish immediately
    }

    @Override
    protected void finishEarly(Event event) {
        // An early finish always returns to start.
        mListener.triggerEvent(Event.GOTO_START);
    }
}
