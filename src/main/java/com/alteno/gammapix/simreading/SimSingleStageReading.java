/*
 * Runs a reading as one stage whose length comes from the request's single-stage seconds. Any
 * early finish simply sends the listener back to the start.
 */
package com.alteno.gammapix.simreading;

import com.alteno.gammapix.location.LocationListener;
import com.alteno.gammapix.reading.ReadingListener;
import com.alteno.gammapix.reading.ReadingRequest;
import com.alteno.gammapix.state.Event;

public class SimSingleStageReading extends SimReading {

    public SimSingleStageReading(LocationListener listener, ReadingRequest readingRequest, ReadingListener readingListener) {
        super(listener, readingRequest, readingListener);
        mStageDuration = readingRequest.getSingleStageSecs();
    }

    @Override
    protected void finishEarly(Event event) {
        mListener.triggerEvent(Event.GOTO_START);
    }
}
