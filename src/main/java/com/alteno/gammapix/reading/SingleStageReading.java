/*
 * Runs the SinglePhase script for a duration taken from the settings. completeStage keeps starting
 * stages while the engine answers CONTINUE. Any other code becomes a result event.
 * completeMeasurement applies the same mapping on MEASUREMENT_COMPLETE and passes every other
 * event through unchanged. Finishing early gives no partial result; it returns the machine to the
 * start.
 */
package com.alteno.gammapix.reading;

import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.state.Event;

public class SingleStageReading
        extends CameraReading
{
    /**
     * Prefix of the JSON option, closed in getScriptOption. A setting of "30" gives
     * {"requestedTime" : 30}.
     */
    protected final String SCRIPT_OPTION = "{\"requestedTime\" : ";

    public SingleStageReading( ReadingRequest request, ReadingListener listener )
    {
        super( request, listener );
    }

    @Override
    protected void finishEarly( Event event )
    {
        // Every event in FINISH_EARLY sends GOTO_START, whatever it is.
        mListener.triggerEvent( Event.GOTO_START );
    }

    @Override
    protected void completeMeasurement( Event event )
    {
        if( event == Event.MEASUREMENT_COMPLETE )
        {
            // Without an engine, ACTION_FAILED falls to the default branch and becomes
            // ANALYSIS_FAILED.
            GammaPixError result = GammaPixError.ACTION_FAILED;

            if( mGammaPix != null )
            {
                result = GammaPixError.fromID( mGammaPix.completeAnalysis() );
            }

            Event singleStageEvent;
            switch( result )
            {
                case RADIATION_DETECTED:
                    singleStageEvent = Event.RADIATION_DETECTED;
                    break;

                case NO_RADIATION_DETECTED:
                    singleStageEvent = Event.NO_RADIATION_DETECTED;
                    break;

                case MARGINAL_DETECTION:
                    singleStageEvent = Event.RESULTS_UNCLEAR;
                    break;

                case BAD_MOMENTS:
                    singleStageEvent = Event.BAD_MOMENTS;
                    break;

                case INSUFFICIENT_DATA:
                    singleStageEvent = Event.INSUFFICIENT_DATA;
                    break;

                default:
                    Utilities.Log( "UNEXPECTED RESULT from completeAnalysis:" + result );
                    singleStageEvent = Event.ANALYSIS_FAILED;
                    break;
            }

            mListener.triggerEvent( singleStageEvent );
        }
        else
        {
            // Other events are sent back unchanged, unlike the real-time and three-stage readings,
            // which drop them.
            mListener.triggerEvent( event );
        }
    }

    @Override
    protected void completeStage()
    {
        GammaPixError result = GammaPixError.ACTION_FAILED;

        if( mGammaPix != null )
        {
            result = GammaPixError.fromID( mGammaPix.completeAnalysis() );
        }

        // CONTINUE means the engine wants more data, so another stage starts instead of an event
        // being sent.
        if( GammaPixError.CONTINUE == result )
        {
            startStage();
        }
        else
        {
            Event eventReplacement;
            switch( result )
            {
                case RADIATION_DETECTED:
                    eventReplacement = Event.RADIATION_DETECTED;
                    break;

                case NO_RADIATION_DETECTED:
                    eventReplacement = Event.NO_RADIATION_DETECTED;
                    break;

                case MARGINAL_DETECTION:
                    eventReplacement = Event.RESULTS_UNCLEAR;
                    break;

                case BAD_MOMENTS:
                    eventReplacement = Event.BAD_MOMENTS;
                    break;

                case INSUFFICIENT_DATA:
                    eventReplacement = Event.INSUFFICIENT_DATA;
                    break;

                default:
                    Utilities.Log( "UNEXPECTED RESULT from completeAnalysis:" + result );
                    eventReplacement = Event.ANALYSIS_FAILED;
                    break;
            }

            mListener.triggerEvent( eventReplacement );
        }
    }

    @Override
    protected String getScript()
    {
        return "SinglePhase";
    }

    @Override
    protected String getScriptOption()
    {
        // The duration string is inserted unquoted, so it must be numeric text for the JSON to
        // parse.
        String singleStageSecs = Settings.getSingleStageDuration( mListener.getContext() );
        String configOption = SCRIPT_OPTION + singleStageSecs + "}";
        return configOption;
    }
}
