/*
 * Receives Firebase Cloud Messaging callbacks and turns remote data messages into commands for the
 * app's foreground service. Most lifecycle callbacks only log; onNewToken passes the new token to
 * GcmClient for registration. onMessageReceived converts the message's data map to JSON and hands
 * it to processGcmMessage. That method starts the service class from AppConfig with one of three
 * source IDs: set the wake-and-take interval, start a reading, or a remote ping.
 */
package com.alteno.gammapix;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alteno.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmService extends FirebaseMessagingService {

    @Override
    public void onDeletedMessages() {
        Utilities.Log("in FcmService.onDeletedMessages");
    }

    @Override
    public void onMessageSent(String msgId) {
        Utilities.Log("in FcmService.onMessageSent: msgId=" + msgId);
    }

    @Override
    public void onNewToken(String newToken) {
        Utilities.Log("in FcmService.onNewToken: newToken=" + newToken);
        // Runs whenever Firebase issues or rotates the token, so registration follows every token
        // change.
        new GcmClient().register(this, newToken);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        Utilities.Log("in FcmService.onSendError: msgId=" + msgId);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Utilities.Log("in FcmService.onMessageReceived: onMessageReceived=" + remoteMessage);
        Utilities.Log("in FcmService.onMessageReceived remoteMessage id=" + remoteMessage.getMessageId());
        Utilities.Log("in FcmService.onMessageReceived remoteMessage getFrom=" + remoteMessage.getFrom());
        Utilities.Log("in FcmService.onMessageReceived remoteMessage getData=" + remoteMessage.getData());

        try {
            // Any failure here, including a JSONException thrown out of processGcmMessage, is
            // logged with the raw data, and the message is dropped without starting the service.
            JSONObject jsonPayload = new JSONObject(remoteMessage.getData());
            processGcmMessage(getApplicationContext(), jsonPayload);
        } catch (Exception e) {
            Utilities.Log("failed to convert message from dashboard to JSON object");
            Utilities.Log(remoteMessage.getData().toString());
        }
    }

    /**
     * Precedence: a wakeAndTake key wins, then startReading true, and anything else is a heartbeat
     * ping. Example: data {"startReading":"true"} has no wakeAndTake, and getBoolean accepts the
     * string "true", so the start-reading intent is sent.
     */
    public void processGcmMessage(Context context, JSONObject jsonPayload) throws JSONException {
        Utilities.Log("in processGcmMessage: " + jsonPayload.toString(4));
        String wakeAndTakeInterval = null;
        boolean startReading = false;

        try {
            // A missing key throws JSONException, which leaves the default, null or false, in
            // place.
            wakeAndTakeInterval = jsonPayload.getString("wakeAndTake");
        } catch (JSONException je) {
        }

        try {
            startReading = jsonPayload.getBoolean("startReading");
        } catch (JSONException je) {
        }

        Intent gammaPixServiceIntent = null;

        if (wakeAndTakeInterval != null) {
            Utilities.Log("Wake and Take Interval");

            // getInt coerces the string value, so "15" becomes 15; a non-numeric value throws, and
            // no intent is sent.
            Settings.setAutomaticMonitoringDurationMin(context, jsonPayload.getInt("wakeAndTake"));

            // On Android 8 and later, a service started this way must call startForeground soon
            // after it starts.
            gammaPixServiceIntent = new Intent(context, AppConfig.get().SERVICE_CLASS);
            gammaPixServiceIntent.putExtra("com.alteno.gammapix.source", GammaPixService.SET_WAKE_AND_TAKE_INTERVAL_ID);
            ContextCompat.startForegroundService(context, gammaPixServiceIntent);
        } else if (startReading) {
            Utilities.Log("Start Reading");

            gammaPixServiceIntent = new Intent(context, AppConfig.get().SERVICE_CLASS);
            gammaPixServiceIntent.putExtra("com.alteno.gammapix.source", GammaPixService.WAKE_AND_TAKE_START_ID);
            ContextCompat.startForegroundService(context, gammaPixServiceIntent);
        } else {
            Utilities.Log("Ping Heartbeat");

            gammaPixServiceIntent = new Intent(context, AppConfig.get().SERVICE_CLASS);
            gammaPixServiceIntent.putExtra("com.alteno.gammapix.source", GammaPixService.REMOTE_PING_ID);
            ContextCompat.startForegroundService(context, gammaPixServiceIntent);
        }
    }
}
