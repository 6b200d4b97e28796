/*
 * A background reading that, before measuring, pushes the device manufacturer, model, camera id
 * and the user's research settings to the engine as numbered options. The options are sent in a
 * fixed order, and the chain stops at the first one whose code is not STATUS_NORMAL; that code is
 * returned. The reduction and three threshold options are sent only when automatic thresholds are
 * turned off.
 */
package com.alteno.gammapix.reading;

import com.alteno.AppConfig;
import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.ResearchSettings;

public class ResearchBackgroundReading extends BackgroundReading
{
    public ResearchBackgroundReading( ReadingRequest request, ReadingListener listener )
    {
        super( request, listener );
    }

    @Override
    protected GammaPixError setCameraOptions()
    {
        // Each setOption result is converted with fromID, and each nested check means one failure
        // skips every later option.
        GammaPixError result = GammaPixError.fromID( mGammaPix.setOption( 1283,
                AppConfig.get().MANUFACTURER ) );

        if( GammaPixError.STATUS_NORMAL == result )
        {
            result = GammaPixError.fromID( mGammaPix.setOption( 1284, AppConfig.get().MODEL ) );

            if( GammaPixError.STATUS_NORMAL == result )
            {
                // The camera id is sent as a decimal string.
                result = GammaPixError.fromID( mGammaPix.setOption( 1285,
                        Integer.toString( mReadingRequest.getCameraInfo().getCameraId() ) ) );

                if( GammaPixError.STATUS_NORMAL == result )
                {
                    // Accumulation comes from the research settings and is sent in every
                    // successful chain.
                    result = GammaPixError.fromID( mGammaPix.setOption( 1094,
                                                          ResearchSettings.getAccumulation( mListener.getContext() ) ) );
                    
                    if ( GammaPixError.STATUS_NORMAL == result )
                    {
                        // With automatic thresholds on, the chain ends here and the accumulation
                        // option's code is returned.
                        if ( !ResearchSettings.usingAutomaticThresholds( mListener.getContext() ) )
                        {
                            // Option 8 is set to true only on the manual-threshold path, ahead of
                            // the reduction and threshold values.
                            result = GammaPixError.fromID( mGammaPix.setOption( 8,
                                                                  true ) );
                            
                            if ( GammaPixError.STATUS_NORMAL == result )
                            {
                                result = GammaPixError.fromID( mGammaPix.setOption( 1093,
                                                                      ResearchSettings.getReduction( mListener.getContext() ) ) );
                                
                                if ( GammaPixError.STATUS_NORMAL == result )
                                {
                                    result = GammaPixError.fromID( mGammaPix.setOption( 641,
                                                                          ResearchSettings.getThresholdF( mListener.getContext() ) ) );
                                    
                                    if ( GammaPixError.STATUS_NORMAL == result )
                                    {
                                        // The thresholds are sent in the order F, S, A, which maps
                                        // to option ids 641, 643, 642 rather than to ascending
                                        // ids.
                                        result = GammaPixError.fromID( mGammaPix.setOption( 643,
                                                                              ResearchSettings.getThresholdS( mListener.getContext() ) ) );
                                        
                                        if ( GammaPixError.STATUS_NORMAL == result )
                                        {
                                            result = GammaPixError.fromID( mGammaPix.setOption( 642,
                                                                                  ResearchSettings.getThresholdA( mListener.getContext() ) ) );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // STATUS_NORMAL means every attempted option succeeded; anything else is the code of the
        // first failure.
        return result;
    }
}
