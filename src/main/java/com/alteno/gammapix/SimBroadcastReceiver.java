package com.alteno.gammapix;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.alteno.AppConfig;

/**
 * SimBroadcastReceiver starts the configured service as a wakeful service,
 * passing a fixed source identifier as an extra.
 */
public class SimBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * Starts the service with the source identifier of this receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Utilities.LogDetailed("SimBroadcastReceiver", "onReceive", "entered");
        
        Intent simIntent = new Intent(context, AppConfig.get().SERVICE_CLASS);
        simIntent.putExtra("com.alteno.gammapix.source", GammaPixService.TAKE_READING_ID);
        
        // The wake lock taken here is held until the started service calls completeWakefulIntent()
        // with this intent.
        startWakefulService(context, simIntent);
    }
}
