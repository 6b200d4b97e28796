/*
 * Runs the StandardThreeStage script. After each stage before the last, completeStage finishes the
 * engine analysis and either starts the next stage or ends the run early. It ends early on
 * detected radiation or insufficient data; any other code is reported as a reading error. On the
 * last stage it only fires MEASUREMENT_COMPLETE, and completeMeasurement then does the final
 * analysis and maps its code to a result event. Cancelling in FINISH_EARLY forces that final
 * analysis on the data gathered so far.
 */
package com.alteno.gammapix.reading;

import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.GammaPixLicenseError;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.state.Event;

public class ThreeStageReading
    extends CameraReading
{
    public ThreeStageReading( ReadingRequest request, ReadingListener listener )
    {
        super( request, listener );
    }

    @Override
    protected void finishEarly( Event event )
    {
        switch( event )
        {

            case CANCEL_BUTTON:
            {
                // A cancel runs the final analysis at once, using whatever stages have completed.
                completeMeasurement( Event.MEASUREMENT_COMPLETE );
            }
            break;

            case ANALYSIS_FAILED:
            {
                // An analysis failure in FINISH_EARLY sends the machine back to the start with no
                // result.
                mListener.triggerEvent( Event.GOTO_START );
            }
            break;

            default:
            {
                complete( event );
            }
            break;
        }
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
        else if( event == Event.RADIATION_DETECTED )
        {
            mListener.triggerEvent( event );
        }
    }

    @Override
    protected void completeStage()
    {
        // No analysis is run on the last stage; it is left to completeMeasurement once
        // MEASUREMENT_COMPLETE comes back.
        if( mStageCount == mTotalNumberOfStages )
        {
            mListener.triggerEvent( Event.MEASUREMENT_COMPLETE );
        }
        else
        {
            GammaPixError result = GammaPixError.ACTION_FAILED;

            if( mGammaPix != null )
            {
                result = GammaPixError.fromID( mGammaPix.completeAnalysis() );
            }

            switch( result )
            {
                case CONTINUE:
                {
                    startStage();
                }
                break;

                case RADIATION_DETECTED:
                {
                    // A detection ends the run before the remaining stages.
                    mListener.triggerEvent( Event.RADIATION_DETECTED );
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

                    // Any other code, including NO_RADIATION_DETECTED or MARGINAL_DETECTION before
                    // the last stage, is reported as an error together with the engine's license
                    // error code.
                    mListener.onReadingError(
                            result,
                            GammaPixLicenseError.fromID( mGammaPix.getLicenseError() ),
                            mReadingRequest );
                }
                break;
            }
        }
    }

    @Override
    protected String getScript()
    {
        return "StandardThreeStage";
    }

    @Override
    protected String getScriptOption()
    {
        // Returns null unless the request asks for a long third stage.
        String configOption = null;

        boolean useLongThirdStage = mReadingRequest.isUsingLongThirdStage();
        if( useLongThirdStage )
        {
            // The long third stage is requested through a thirdSensitivity value of 7.
            configOption = "{\"thirdSensitivity\" : 7}";
        }

        return configOption;
    }
}
