/*
 * Chooses the simulated Reading subclass for the requested reading type, returning it only when
 * AppConfig enables that type. A disabled type, or any type not listed, yields null, so callers
 * must handle a missing reading.
 */
package com.alteno.gammapix.simreading;

import com.alteno.AppConfig;
import com.alteno.gammapix.location.LocationListener;
import com.alteno.gammapix.reading.Reading;
import com.alteno.gammapix.reading.ReadingFactory;
import com.alteno.gammapix.reading.ReadingListener;
import com.alteno.gammapix.reading.ReadingRequest;
import com.alteno.magnesium.ReadingType;

public class SimReadingFactory extends ReadingFactory
{
    @Override
    public Reading getReading(ReadingRequest readingRequest, ReadingListener listener, LocationListener locationListener)
    {
        Reading reading = null;
        ReadingType readingType = readingRequest.getReadingType();

        // THREE_STAGE, RAPID_FIRE, WAKE_AND_TAKE and SINGLE_STAGE_SECS each map to their own
        // simulated class.
        if (readingType == ReadingType.THREE_STAGE)
        {
            if (AppConfig.get().THREE_STAGE)
                reading = new SimThreeStageReading(locationListener, readingRequest, listener);
        }
        else if (readingType == ReadingType.RAPID_FIRE)
        {
            if (AppConfig.get().RAPID_FIRE)
                reading = new SimRealTimeReading(locationListener, readingRequest, listener);
        }
        else if (readingType == ReadingType.WAKE_AND_TAKE)
        {
            if (AppConfig.get().WAKE_AND_TAKE)
                reading = new SimWakeAndTakeReading(locationListener, readingRequest, listener);
        }

        else if (readingType == ReadingType.SINGLE_STAGE_SECS)
        {
            if (AppConfig.get().SINGLE_STAGE_SECS)
                reading = new SimSingleStageReading(locationListener, readingRequest, listener);
        }
        return reading;
    }
}
