/*
 * Runs a repeated multi-stage camera measurement for rapid-fire and accumulate readings. After
 * each stage completeStage finishes the engine analysis and passes the stage's result to the
 * listener. It then starts another stage, or fires MEASUREMENT_COMPLETE once the stage count
 * equals the total or the user has cancelled in FINISH_EARLY. completeMeasurement runs the final
 * analysis and turns the engine's result code into a state-machine event. The script name and its
 * JSON options depend on the reading type and the app's cargo and radon flags.
 */
package com.alteno.gammapix.reading;

import com.alteno.AppConfig;
import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.state.Event;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Result;

public class RealTimeReading
    extends CameraReading
{
    /**
     * Starts true so that, in FINISH_EARLY, the first ANALYSIS_FAILED gets one retry of the final
     * analysis; a second failure sends GOTO_START.
     */
    private boolean mFirstAnalysisFailed;
    /**
     * Set by a cancel in FINISH_EARLY so completeStage ends the run after the current stage
     * instead of starting another.
     */
    private boolean mFinishEarly;

    public RealTimeReading( ReadingRequest request, ReadingListener listener )
    {
        super( request, listener );
        mFirstAnalysisFailed = true;
        mFinishEarly = false;
    }

    @Override
    protected void finishEarly( Event event )
    {
        switch( event )
        {

            case CANCEL_BUTTON:
            {
                // The flag must be set before completeStage runs, or it would start a new stage.
                mFinishEarly = true;
                completeStage();
            }
            break;

            case MEASUREMENT_COMPLETE:
            {
                completeMeasurement( event );
            }
            break;

            case ANALYSIS_FAILED:
            {
                if( mFirstAnalysisFailed )
                {
                    mFirstAnalysisFailed = false;
                    // The retry passes MEASUREMENT_COMPLETE, since completeMeasurement ignores
                    // every other event.
                    completeMeasurement( Event.MEASUREMENT_COMPLETE );
                }
                else
                {
                    mListener.triggerEvent( Event.GOTO_START );
                }
            }
            break;

            default:
            {
                // Any other event goes straight to the complete hook.
                complete( event );
            }
            break;
        }
    }

    @Override
    protected void completeMeasurement( Event event )
    {
        // Any event other than MEASUREMENT_COMPLETE does nothing here.
        if( event == Event.MEASUREMENT_COMPLETE )
        {
            // Without an engine, ACTION_FAILED falls to the default branch and becomes
            // ANALYSIS_FAILED.
            GammaPixError result = GammaPixError.ACTION_FAILED;

            if( mGammaPix != null )
            {
                result = GammaPixError.fromID( mGammaPix.completeAnalysis() );
            }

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
                    // A marginal detection is reported as RESULTS_UNCLEAR.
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
    protected void completeStage()
    {
        GammaPixError result = GammaPixError.ACTION_FAILED;

        if( mGammaPix != null )
        {
            result = GammaPixError.fromID( mGammaPix.completeAnalysis() );
        }

        switch( result )
        {
            case RADIATION_DETECTED:
            case NO_RADIATION_DETECTED:
            case MARGINAL_DETECTION:
            // All four codes count as usable stage results. getResults is reached only when
            // mGammaPix exists, because without it the result stays ACTION_FAILED.
            case BAD_MOMENTS:
            {
                mListener.addResults( new Result( mGammaPix.getResults() ) );

                // Stop once all the stages are completed.
                if( ( mStageCount == mTotalNumberOfStages ) || mFinishEarly )
                {
                    mListener.triggerEvent( Event.MEASUREMENT_COMPLETE );
                }
                else
                {
                    startStage();
                }
            }
            break;

            case INSUFFICIENT_DATA:
            {
                // Abort early.
                mListener.triggerEvent( Event.INSUFFICIENT_DATA );
            }
            break;

            default:
            {
                Utilities.Log( "UNEXPECTED RESULT from completeAnalysis:" + result );
                mListener.triggerEvent( Event.ANALYSIS_FAILED );
            }
            break;
        }
    }

    @Override
    protected String getScript()
    {
        // ACCUMULATE uses LongAccumulate; RAPID_FIRE and any other type use Repeater.
        if ( mReadingRequest.getReadingType() == ReadingType.ACCUMULATE )
        {
            return "LongAccumulate";
        }
        else
        {
            return "Repeater";
        }
    }

    @Override
    protected String getScriptOption()
    {
        // The value is a string inserted unquoted into the JSON below, so it must be bare numeric
        // text.
        String rapidFireSec = Settings.getRapidFireSec( mListener.getContext() );

        // In cargo and radon modes the stage duration comes from the request instead of the settings.
        if ( AppConfig.get().CARGO_MODE || AppConfig.get().RADON_MODE )
        {
            rapidFireSec = String.valueOf(mReadingRequest.getSingleStageSecs());
        }

        // For example, 10 stages and "5" seconds give {"numberOfStages" : 10, "secondsPerStage": 5
        // }. In radon mode with ACCUMULATE, ", \"startSession\": true" is inserted before the
        // closing brace.
        String scriptOptions = "{\"numberOfStages\" : " + mReadingRequest.getNumberOfRapidFireStages() + ", " +
                "\"secondsPerStage\": " + rapidFireSec;

        if ( AppConfig.get().RADON_MODE )
        {
            scriptOptions += ", \"startSession\": ";
            if ( mReadingRequest.getReadingType() == ReadingType.ACCUMULATE )
            {
                scriptOptions += "true";
            }
            else
            {
                scriptOptions += "false";
            }
        }

        scriptOptions += " }";

        return scriptOptions;
    }
}
