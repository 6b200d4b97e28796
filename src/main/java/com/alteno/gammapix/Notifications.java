package com.alteno.gammapix;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.FOREGROUND_SERVICE_LOCATION;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.alteno.AppConfig;

import java.util.Objects;

public class Notifications {
    public static final String NOTIFICATION_CHANNEL_PERSISTENT_ID = "com.alteno.gammapix.notifications.default";
    public static final String NOTIFICATION_CHANNEL_ALERT_ID = "com.alteno.gammapix.notifications.alerts";
    public static final int NOTIFICATION_ID = 1;

    /**
     * Called from the service startup.  Enables the foreground status (which also has a notification)
     * @param service   The service that will be hooked into the foreground status and display notification
     */
    public static void setup(Service service)
    {
        Context appContext = service.getApplicationContext();

        Intent nullIntent = new Intent("com.blah.blah.zzz");

        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, nullIntent,
                PendingIntent.FLAG_IMMUTABLE);

        Notification notification =
                new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_PERSISTENT_ID)
                        .setContentTitle(appContext.getString(R.string.app_name))
                        .setContentText(appContext.getString(R.string.notification_monitoring_radiation))
                        .setSmallIcon(R.drawable.icon_detect)
                        .setContentIntent(pendingIntent)
                        .setOnlyAlertOnce(true)
                        .build();

        // NOTE this code cannot be run until Android API level 26 or later (Android 8 or "Oreo")
        // It is recommended to set the channel before calling StartForeground()
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_PERSISTENT_ID,
                appContext.getString(R.string.notification_channel_default_name), NotificationManager.IMPORTANCE_DEFAULT);

        NotificationChannel alertChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ALERT_ID,
                appContext.getString(R.string.notification_channel_alert_name), NotificationManager.IMPORTANCE_HIGH);

        // Disable sound for the persistent notification
        channel.setVibrationPattern(new long[]{ 0 });
        channel.enableVibration(true);
        channel.setSound(null, null);

        NotificationManager notificationManager = appContext.getSystemService(NotificationManager.class);
        if(notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
            notificationManager.createNotificationChannel(alertChannel);
        }

        if(ContextCompat.checkSelfPermission(appContext, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(appContext, CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(appContext, FOREGROUND_SERVICE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(appContext, "android.permission.FOREGROUND_SERVICE_CAMERA") == PackageManager.PERMISSION_GRANTED) {
            ContextCompat.startForegroundService(appContext, new Intent(appContext, AppConfig.get().SERVICE_CLASS));
            service.startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Set the content for the currently-running foreground notification.
     * @param context   Context
     * @param title     The new string to display in the notification
     * @param intent    the Intent that is started when the notification is tapped
     */
    public static void updateAlertNotification(Context context, String title, Intent intent )
    {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

        // Skip this notification if there is another notification already showing alerts
        for(StatusBarNotification statusBarNotification : notifications) {
            if(TextUtils.equals(title, statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))
                return;
        }

        // Create the pending intent with the supplied intent
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_PERSISTENT_ID)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(title)
                        .setSmallIcon(R.drawable.icon_detect)
                        .setContentIntent(pendingIntent)
                        .build();

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Show a notification that invites the user to pay attention to the fact that some process is using either the camera or the location.
     */
    public static void showLocationCameraUsageNotification(Context context) {
        String contentText = Objects.equals(AppConfig.get().APP_VARIANT, "com.AlteNo.GammaPixRadon")
                ? context.getString(R.string.notification_using_camera_location_radon)
                : context.getString(R.string.notification_using_camera_location_gammapix);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_PERSISTENT_ID)
                .setContentTitle(context.getString(R.string.alert))
                .setContentText(contentText)
                .setSmallIcon(R.drawable.icon_detect)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        if(ActivityCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
