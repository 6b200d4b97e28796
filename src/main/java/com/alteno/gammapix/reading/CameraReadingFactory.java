/*
 * Turns a request's reading type into a concrete Reading, one class per type. Several types are
 * built only when their flag in AppConfig is on. For a gated type whose flag is off, or a type not
 * listed in the switch, the method returns null, so callers must check the result before using it.
 */
package com.alteno.gammapix.reading;

import com.alteno.AppConfig;
import com.alteno.gammapix.location.LocationListener;
import com.alteno.magnesium.ReadingType;

public class CameraReadingFactory
        extends ReadingFactory
{
    @Override
    public Reading getReading( ReadingRequest request, ReadingListener listener, LocationListener locationListener )
    {
        // Stays null unless a case below assigns it, so a disabled or unlisted type yields null.
        Reading rdg = null;

        ReadingType type = request.getReadingType();
        switch( type )
        {
            case INITIALIZATION :
            // INITIALIZATION and AUGMENT_BACKGROUND both produce a BackgroundReading.
            case AUGMENT_BACKGROUND :
                rdg = new BackgroundReading( request, listener );
                break;
            case THREE_STAGE :
                if( AppConfig.get().THREE_STAGE )
                {
                    rdg = new ThreeStageReading( request, listener );
                }
                break;
            case SINGLE_STAGE_SECS :
                rdg = new SingleStageReading( request, listener );
                break;
            case WAKE_AND_TAKE :
                if( AppConfig.get().WAKE_AND_TAKE )
                {
                    rdg = new WakeAndTakeReading( request, listener );
                }
                break;
            // The real-time wake variant is gated by the same WAKE_AND_TAKE flag as the plain one.
            case WAKE_AND_TAKE_RAPID_FIRE :
                if( AppConfig.get().WAKE_AND_TAKE )
                {
                    rdg = new WakeAndTakeRealTimeReading( request, listener );
                }
                break;
            case RAPID_FIRE :
            // Both types share RealTimeReading, which picks its script from the reading type.
            case ACCUMULATE :
                if( AppConfig.get().RAPID_FIRE )
                {
                    rdg = new RealTimeReading( request, listener );
                }
                break;
        }

        return rdg;
    }
}
