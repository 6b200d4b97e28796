/*
 * Keeps the device's push token registered with the upload server. checkRegistration fetches the
 * current token asynchronously. When the token differs from the stored value, or registration is
 * forced, it runs register on a new thread. register posts the token with device details, and only
 * on a 200 status stores it, marks it uploaded and records the constant 158 in private
 * preferences. getRegistrationId reads these back and returns "" unless all three stored values
 * are valid.
 */
package com.alteno.gammapix;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alteno.AppConfig;

import java.util.List;

import org.json.JSONObject;

public class GcmClient extends RemoteControlClient {

    private static final String PROPERTY_REG_ID = "GCMRegistrationId";       // TODO: move the regId to encrypted form?

    private static final String PROPERTY_APP_VERSION = "AppVersion";
    private static final String PROPERTY_UPLOADED_TO_SERVER = "UploadedToServer";

    public void checkRegistration(final Context ctx, final boolean forceRegistration) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                Utilities.Log("in GcmClient checkRegistration.onComplete");
                if (task.isSuccessful()) {
                    final String registrationId = task.getResult();
                    final String oldRegistrationId = getRegistrationId(ctx); // "" if not yet
                    Utilities.Log("FCM token is        : " + registrationId);
                    Utilities.Log("registrationId is   : " + oldRegistrationId);
                    Utilities.Log("forceRegistration is: " + forceRegistration);
                    // Through getRegistrationId, a token never stored, one never uploaded, or a
                    // different stored 158-value all compare as "" and trigger a fresh upload. The
                    // network work is moved off the listener's thread.
                    if (!registrationId.equals(oldRegistrationId) || forceRegistration) {
                        Thread t = new Thread() {@Override public void run() { register(ctx, registrationId); }};
                        t.start();
                    }
                } else {
                    Utilities.Log("Fetching FCM registration token failed: " + task.getException());
                }
            }
        });
    }

    /**
     * Returns "" rather than null in every failing case, so the caller can call equals on the
     * result directly.
     */
    public static String getRegistrationId(Context ctx) {
        final SharedPreferences prefs = getGCMPreferences(ctx);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId == null || registrationId.isEmpty()) {
            Utilities.Log("No Registration Id");
            registrationId = "";
        }

        if (!prefs.getBoolean(PROPERTY_UPLOADED_TO_SERVER, false)) {
            Utilities.Log("Not registered with Server");
            registrationId = "";
        }

        // Integer.MIN_VALUE as the default guarantees a mismatch when nothing has been stored yet.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = 158;
        if (registeredVersion != currentVersion) {
            Utilities.Log("App version changed.");
            registrationId = "";
        }
        return registrationId;
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE);
    }

    /**
     * Runs on the worker thread started by checkRegistration. On failure it only logs, and the
     * token stays unstored, so the next checkRegistration tries again.
     */
    @Override
    public void register(final Context ctx, final String registrationId) {
        Utilities.Log("in GcmClient::register");
        try {
            final String GCMReg = registrationId;
            Utilities.Log("Device registered, registration ID=" + GCMReg);
            if (sendRegistrationIdToBackend(ctx, GCMReg)) {
                Utilities.Log("sendRegistrationIdToBackend was successful");
                storeRegistrationId(ctx, GCMReg);
            }
            else {
                Utilities.Log("sendRegistrationIdToBackend failed");
            }
        }
        catch (Exception e) {
            Utilities.Log("Error :" + e.getMessage());
        }
    }

    /**
     * Builds the JSON registration record, packages it with Utilities.packagePayload, and posts it
     * to the notification_registration path under the configured upload URL. It returns true only
     * when the response's status field is 200, and false on any other reply or on an exception.
     */
    private boolean sendRegistrationIdToBackend(Context ctx, String regId) {
        boolean result = false;
        try {
            JSONObject entity = new JSONObject();
            entity.put("version", 1);
            entity.put("type", "gcm");
            entity.put("key", regId);
            entity.put("appVariant", AppConfig.get().APP_VARIANT);
            entity.put("appVersion", "null");
            entity.put("groupId", Settings.getGroupId(ctx));
            // The generate() output is parsed back into a JSONObject, so the device nests as an
            // object rather than as a string.
            entity.put("device", new JSONObject(ReadingsManager.getDevice(ctx, -1).generate()));

            Utilities.Log("entity:" + entity);

            List postPackage = Utilities.packagePayload(ctx, entity.toString());
            String target = Settings.getUploadUrl(ctx) + "/notification_registration";
            JSONObject response = ReadingsManager.exchangeJsonWithServer(ctx, target, postPackage);

            if (response != null && response.has("status") && response.getInt("status") == 200) {
                Utilities.Log("gcm id registered on server");
                result = true;
            }

            Utilities.Log("response to post:" + response.toString());
        }
        catch (Exception e) {
            Utilities.Log(e.getMessage());
        }

        return result;
    }

    /**
     * Writes the token, the constant 158 and the uploaded flag in one edit, so getRegistrationId
     * sees them as a set. apply updates memory at once and writes to disk asynchronously.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = 158;
        Utilities.Log("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putBoolean(PROPERTY_UPLOADED_TO_SERVER, true);
        editor.apply();
    }

}
