/*
 * Changes the camera factory's mapping for one type only: INITIALIZATION yields a
 * ResearchBackgroundReading. Every other type uses the parent's mapping.
 */
package com.alteno.gammapix.reading;

import com.alteno.gammapix.location.LocationListener;
import com.alteno.magnesium.ReadingType;

public class ResearchReadingFactory
        extends CameraReadingFactory
{
    @Override
    public Reading getReading( ReadingRequest request, ReadingListener listener, LocationListener locationListener )
    {
        Reading rdg;
        ReadingType type = request.getReadingType();

        switch( type )
        {
            case INITIALIZATION :
                rdg = new ResearchBackgroundReading( request, listener );
                break;
            default:
                // Can still be null when the parent rejects the type or its flag is off.
                rdg = super.getReading( request, listener, locationListener );
        }

        return rdg;
    }
}
