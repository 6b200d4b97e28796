/*
 * Resumes the app's work after the device boots. On a recognised boot broadcast it upgrades stored
 * settings and starts the foreground service. In cargo or radon builds with kiosk mode on, it also
 * opens the legal activity.
 */
package com.alteno.gammapix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alteno.AppConfig;
import com.alteno.gammapix.legacy.SettingsUpdgrade;

public class GammaPixBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Utilities.LogDetailed(getClass().getSimpleName(), "in onReceive", "boot detected!");

        // Accepts the standard boot, locked boot and two quick-boot actions, compared ignoring
        // case; other or null actions do nothing.
        if (intent != null && intent.getAction() != null &&
                (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")
                        || intent.getAction().equalsIgnoreCase("android.intent.action.QUICKBOOT_POWERON")
                        || intent.getAction().equalsIgnoreCase("android.intent.action.LOCKED_BOOT_COMPLETED")
                        || intent.getAction().equalsIgnoreCase("com.htc.intent.action.QUICKBOOT_POWERON"))) {
            // Runs before the service start, so settings are migrated by the time the service
            // begins.
            SettingsUpdgrade.upgradeFromOld(context);
            GammaPixService.startForegroundService(context);

            if (AppConfig.get().CARGO_MODE || AppConfig.get().RADON_MODE) {
                if (Settings.getEnableKioskMode(context)) {
                    try {
                        String className = "com.alteno.gammapixapp.activity.LegalActivity";
                        // The class is loaded by name, so a build without that activity only logs
                        // ClassNotFoundException and skips the launch.
                        Class clazz = Class.forName(className);
                        Intent launchIntent = new Intent(context, clazz);
                        // NEW_TASK is required to start an activity from a receiver's non-activity
                        // context.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launchIntent);
                    } catch (ClassNotFoundException e) {
                        Utilities.LogException("in GammaPixBootReceiver", e);
                    }
                }
            }
        }
    }
}
