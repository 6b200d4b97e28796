/*
 * Callback surface through which a Reading talks to its host. It pushes state-machine events back
 * with triggerEvent, reports countdown, progress and stage updates, and hands over results,
 * references and errors.
 */
package com.alteno.gammapix.reading;

import android.content.Context;

import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.GammaPixLicenseError;
import com.alteno.gammapix.state.Event;
import com.alteno.magnesium.Failure;
import com.alteno.magnesium.Reference;
import com.alteno.magnesium.Result;

public interface ReadingListener
{
    /**
     * Readings advance the state machine only through this call.
     */
    void triggerEvent( Event event );

    void onReadingError( GammaPixError errorCode, GammaPixLicenseError licenseError, ReadingRequest request );

    void onUpdateCountdown( int secondsRemaining );

    void onUpdatePrewarmProgress( int progress );

    void onUpdateProgress( int progress );

    void onUpdateStage( int stageCount, int totalStages );

    void addResults( Result result );

    void showResults( Result magResult, ReadingRequest extras, boolean resultSharing );

    void onDeactivate();

    void storeReference( Reference reference, ReadingRequest extras );

    /**
     * Used by readings to look up Settings and ResearchSettings values.
     */
    Context getContext();

    void sendErrorReport( Failure failure, ReadingRequest request );
}
