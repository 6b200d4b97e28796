/*
 * Receives push broadcasts and turns them into start requests for the configured service class. It
 * acts only when remote control is built in and enabled. Registration broadcasts are only logged.
 * Message broadcasts that carry a "json" extra are parsed and handed to processGcmMessage, which
 * chooses one of three source ids to put on the service intent.
 */
package com.alteno.gammapix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.alteno.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utilities.LogDetailed("GcmBroadcastReceiver", "onReceive", "entered");

        if (AppConfig.get().REMOTE_CONTROL) {
            if (Settings.isRemoteControlEnabled(context)) {
                // Any exception in this block, including a JSON parse error or a failure to start
                // the service, is caught below and only logged, so a bad message never escapes the
                // receiver.
                try {
                    String action = intent.getAction();
                    if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
                        Utilities.Log(intent.getStringExtra("registration_id"));
                        Utilities.Log(intent.getStringExtra("error"));
                        Utilities.Log(intent.getStringExtra("unregistered"));
                    }
                    else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
                        if (intent.hasExtra("json")) {
                            String s = intent.getStringExtra("json");
                            JSONObject j = new JSONObject(s);
                            processGcmMessage(context, j);
                        }

                        Utilities.Log(" ");
                    }
                }
                catch (Exception e) {
                    Utilities.Log("error en C2DM" + e);
                }
            }
        }
    }

    /**
     * Precedence: a present wakeAndTake key wins, then startReading set to true, otherwise the
     * message counts as a ping. Example: {"startReading":true} sends WAKE_AND_TAKE_START_ID, while
     * {} sends REMOTE_PING_ID.
     */
    public void processGcmMessage(Context context, JSONObject json) throws JSONException {
        Utilities.Log(json.toString(4));
        String wakeAndTake = null;
        try {
            // A missing key leaves the default of null here, or false for startReading below, so
            // an absent field falls through to the next branch.
            wakeAndTake = json.getString("wakeAndTake");
        }
        catch (JSONException e) {
            // Do Nothing...
        }

        boolean startReading = false;
        try {
            startReading = json.getBoolean("startReading");
        }
        catch (JSONException e) {
            // Do Nothing...
        }

        Intent serviceIntent;
        if (wakeAndTake != null) {
            Utilities.Log("Wake and Take Interval");
            // The key is read again, this time as an int; a value that is not numeric throws a
            // JSONException out of this method, and no service is started.
            Settings.setAutomaticMonitoringDurationMin(context, json.getInt("wakeAndTake"));

            serviceIntent = new Intent(context, AppConfig.get().SERVICE_CLASS);
            serviceIntent.putExtra("com.alteno.gammapix.source", GammaPixService.SET_WAKE_AND_TAKE_INTERVAL_ID);
            // startForegroundService lets the start be requested from the background, and Android
            // then expects the started service to call startForeground soon after.
            ContextCompat.startForegroundService(context, serviceIntent);
        }
        else if (startReading) {
            Utilities.Log("Start Reading");
            serviceIntent = new Intent(context, AppConfig.get().SERVICE_CLASS);
            serviceIntent.putExtra("com.alteno.gammapix.source", GammaPixService.WAKE_AND_TAKE_START_ID);
            ContextCompat.startForegroundService(context, serviceIntent);
        }
        else {
            Utilities.Log("Ping Heartbeat");
            serviceIntent = new Intent(context, AppConfig.get().SERVICE_CLASS);
            serviceIntent.putExtra("com.alteno.gammapix.source", GammaPixService.REMOTE_PING_ID);
            ContextCompat.startForegroundService(context, serviceIntent);
        }
    }

}
