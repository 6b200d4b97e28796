/*
 * Reacts to any broadcast by starting the configured service class with the
 * com.alteno.gammapix.source extra set to GammaPixService.TAKE_READING_ID; the incoming intent is
 * not examined.
 */
package com.alteno.gammapix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alteno.AppConfig;

public class ProBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent;

        Utilities.LogDetailed("ProBroadcastReceiver", "onReceive", "entered");

        serviceIntent = new Intent(context, AppConfig.get().SERVICE_CLASS);
        serviceIntent.putExtra("com.alteno.gammapix.source", GammaPixService.TAKE_READING_ID);
        context.startService(serviceIntent);
    }
}
