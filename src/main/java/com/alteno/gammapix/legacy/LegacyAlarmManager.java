/*
 * Cancels two scheduled service alarms. One PendingIntent targets a service class named only by
 * string inside the app's package, with request code 0. The other targets the current service
 * class, with the WAKE_AND_TAKE reading type id as its request code. Cancellation only matches
 * alarms whose intent and request code are equivalent, and extras take no part in that match.
 */
package com.alteno.gammapix.legacy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alteno.AppConfig;
import com.alteno.gammapix.GammaPixService;
import com.alteno.gammapix.Utilities;
import com.alteno.magnesium.ReadingType;

public class LegacyAlarmManager {
    public static final int OLD_WAKE_AND_TAKE_START_ID = 79;

    public static void cancelLegacyAlarms(Context ctx)
    {
        // handle cancelling old alarms
        Utilities.LogDetailed("LegacyAlarmManager", "remove", "killing com.AlteNo.GammaPixService.GammaPixService alarm");
        Intent oldIntent = new Intent();
        oldIntent.setClassName(AppConfig.get().PACKAGE_NAME, "com.AlteNo.GammaPixService.GammaPixService");
        // FLAG_CANCEL_CURRENT drops any existing matching PendingIntent before this one is built,
        // and the alarm is still found by its intent and request code.
        PendingIntent oldPendingIntent = PendingIntent.getService(ctx, 0, oldIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intent = new Intent(ctx, AppConfig.get().SERVICE_CLASS);

        oldIntent.putExtra("com.alteno.gammapix.source", GammaPixService.WAKE_AND_TAKE_START_ID);
        // The request code is the WAKE_AND_TAKE type id, so only an alarm registered with that
        // same code and component is cancelled.
        PendingIntent pendingIntent = PendingIntent.getService(ctx, ReadingType.WAKE_AND_TAKE.toID(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Without the alarm service nothing is cancelled and no error is raised.
        if (alarm != null)
        {
            alarm.cancel(oldPendingIntent);
            alarm.cancel(pendingIntent);
        }
    }
}
