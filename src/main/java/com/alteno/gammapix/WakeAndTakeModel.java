/*
 * Moves an automatic measurement forward for one camera and reports its outcome through
 * notifications and vibration. handleMessage reads the controller's state and event from each
 * Message and answers by triggering the next event. A stored background picks one of two wake and
 * take events, and without one the initialize event is triggered; an expired countdown starts the
 * measurement. When a result is saved, showResults loads its Record from the content provider, may
 * raise a tiered alarm notification and vibration, and can start a dose sum on a worker thread.
 * Reading errors, state machine errors and a finished background all unregister the model from the
 * controller.
 */
package com.alteno.gammapix;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.alteno.AppConfig;
import com.alteno.gammapix.camera.CameraSettingsInfo;
import com.alteno.gammapix.state.Event;
import com.alteno.gammapix.state.State;
import com.alteno.gammapix.state.StateImpl;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Model for a wake and take functionality
 */

public class WakeAndTakeModel implements GammaPixModel {

    /**
     * Extra key that carries the record id in the alarm notification's intent, so the opened
     * activity can tell which record caused the alert.
     */
    public static final String RECORD_ID_KEY = "com.alteno.gammapix.showRecord";
    /**
     * Rows are read oldest first before they are passed to Utilities.getDose.
     */
    private final static String SORT_ORDER = "time ASC";
    /**
     * Values for the first two placeholders of DEFAULT_SELECTION: successful rows with a
     * non-negative dose rate. The third placeholder is filled per query in calculateDose.
     */
    private static final String[] DEFAULT_SELECTION_ARGS = {"1", "0"};
    private static final String DEFAULT_SELECTION = "successful=? AND result_msv_hr>=? AND time>?";
    /**
     * Base notification id, offset by the camera id, so that camera 0 posts id 9 and camera 1
     * posts id 10 and neither replaces the other.
     */
    private static final int BACKGROUND_ID = 9;
    /**
     * A fixed id, so each new radiation alarm replaces the previous alarm notification instead of
     * stacking up.
     */
    private static final int ALARM_ID = 17;
    private static final int DOSE_ALARM_ID = 18;
    /**
     * The summed dose must be strictly above this value, in millisieverts, before a dose
     * notification is raised.
     */
    private static final float ALARM_DOSE_mSv = 1.0f;

    private final Context mContext;
    private final GammaPixControllerCallback mController;
    /**
     * Camera index given at construction; it is used for the background check, the camera label
     * and the background notification id.
     */
    private final int mWakeAndTakeCameraId;

    public WakeAndTakeModel(Context context, GammaPixControllerCallback controllerCallback, int cameraIndex) {
        mContext = context;
        mWakeAndTakeCameraId = cameraIndex;
        mController = controllerCallback;
    }

    /**
     * Any reading error ends the session by detaching this model, so the controller sends it no
     * further messages.
     */
    @Override
    public void handleReadingError(GammaPixError status, GammaPixLicenseError licenseStatus) {
        mController.unregisterModelCallback();
    }

    @Override
    public void handleStateMachineError(String error, StateImpl currentState, Event stateMachineEvent) {
        mController.unregisterModelCallback();
    }

    /**
     * Alerts only for records whose presented result is ALARM. The dose check runs afterwards in
     * every case, even when the record could not be loaded.
     */
    @Override
    public void showResults(long id) {
        Utilities.LogDetailed("WakeAndTakeModel", "showResults", "id: " + id);
        Record record = getRecord(id);
        if (record != null) {
            if (record.getResults() != null && record.getResults().getResultPresented() == ResultPresented.ALARM) {
                // has a legitimate alert taken place?
                float mRadiationModeuSv = (float) record.getResults().getRadiationMode();
                int alertLevel = Utilities.getLevel(mRadiationModeuSv);
                // make sure we really want this alarm to be displayed
                if (mRadiationModeuSv > DoseRateUnit.MILLIRADS.toMilliSieverts(AppConfig.get().DANGER_ZONE)) {
                    notifyUserAlarm(id, alertLevel);
                }

                if (AppConfig.get().TIERED_AUDIBLE_ALARM) {// vibrate the notification
                    // Pattern length grows with the level and is fixed at 20 for level 5. With
                    // element 0 as a zero delay and the rest at 1000 ms of alternating on and off,
                    // level 3 gives [0,1000,1000,1000,1000,1000], which is three one-second
                    // pulses. Level 5 gives ten pulses.
                    long[] arpattern = new long[alertLevel * 2];
                    if (alertLevel == 5) {
                        arpattern = new long[20];
                    }
                    arpattern[0] = 0;
                    for (int i = 1; i < arpattern.length; i++) {
                        arpattern[i] = 1000;
                    }

                    Utilities.Log("Alert Level:  " + alertLevel);
                    // Levels 1 and 2 never vibrate here. Level 3 and above vibrate with the
                    // pattern built above.
                    switch (alertLevel) {
                        case 1:
                        case 2:
                            break;
                        case 3:
                        case 4:
                            // alert with vibrate
                            vibrate(arpattern);
                            break;
                        case 5:
                            // activate detector vibrate alarm
                            vibrate(arpattern);
                            break;
                    }
                }
            }
        }

        if (AppConfig.get().DOSE_INTEGRATOR) {
            calculateDose();
        }
    }

    /**
     * Progress, stage, countdown and result callbacks are left empty because this model shows no
     * screen. It reacts only to saved records in showResults and to state messages in
     * handleMessage.
     */
    @Override
    public void deactivateDevice() {

    }

    @Override
    public void setNewCalibration(ArrayList<LicenseUpdateResult> remoteCalResult) {
        Settings.setCalibrationUpdated(mContext, remoteCalResult);
    }

    @Override
    public void setStageText(int stage, int step) {

    }

    @Override
    public void setUpgradeStage(int stage, int totalStages) {

    }

    @Override
    public void setProgressBar(int time) {

    }

    @Override
    public void setPrewarmProgressBar(int time) {

    }

    @Override
    public void addResults(Result results) {

    }

    @Override
    public void showErrorResults(ResultPresented presented) {

    }

    @Override
    public void setCountdown(int time) {

    }

    @Override
    public String getName() {
        return "WakeAndTakeModel";
    }

    /**
     * Builds the single-row URI from the id; for example id 42 appends "/42" to the base URI.
     * Returns null when the cursor is null or empty, or when Record construction throws; that
     * exception is reported rather than passed on.
     */
    private Record getRecord(long id) {
        Record record = null;

        Uri uri = ContentUris.withAppendedId(RecordsProviderContract.CONTENT_ID_URI_BASE, id);

        Cursor cursor = mContext.getContentResolver().query(uri, Record.PROJECTION, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Only the first row is used. An id URI is expected to match at most one record.
                cursor.moveToPosition(0);
                try {
                    record = new Record(mContext, cursor);
                } catch (Exception ex) {
                    AutomaticErrorReporting.reportError(ex);
                }
            }
            cursor.close();
        }

        return record;
    }

    private void notifyUserAlarm(long id, int alertLevel) {
        Utilities.LogDetailed("WakeAndTakeModel", "notifyUserAlarm", "entered");
        //notify the user if necessary
        if (Settings.isUsingNotifications(mContext)) {
            // Opens the configured activity with the record id, so the user can view the alerting
            // measurement later.
            Intent intent = new Intent(AppConfig.get().ACTIVITY_CLASS_NAME);

            intent.putExtra(RECORD_ID_KEY, id);

            // FLAG_IMMUTABLE is required on recent Android versions when a PendingIntent is
            // created. FLAG_UPDATE_CURRENT lets the newest record id replace the extras of a
            // matching PendingIntent that already exists.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationManager notificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // The set of notification defaults depends on TIERED_AUDIBLE_ALARM. When it is on, a
            // sound chosen by level may be set further down, and only if sound notifications are
            // enabled.
            int defaults = 4;
            if (!AppConfig.get().TIERED_AUDIBLE_ALARM) {
                defaults = 7;
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    mContext, "com.alteno.gammapix.notifications.alerts")
                    .setSmallIcon(R.drawable.icon_detect)
                    .setContentTitle(mContext.getString(R.string.caption_radiation_detected))
                    .setContentText(mContext.getString(R.string.instructions_dangerous_location_viewed_later))
                    .setDefaults(defaults)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            if (AppConfig.get().TIERED_AUDIBLE_ALARM) {
                //check settings first
                boolean bSoundEnabled = Settings.isUsingSoundNotifications(mContext);
                if (bSoundEnabled) {

                    switch (alertLevel) {
                        case 1:
                        case 2:
                            break;
                        case 3:
                            // Each level from 3 up plays its own raw resource, addressed through
                            // an android.resource URI built from the package name and resource id.
                            builder.setSound(Uri.parse("android.resource://" +
                                    mContext.getPackageName() + "/" + R.raw.alert3));
                            break;
                        case 4:
                            builder.setSound(Uri.parse("android.resource://" +
                                    mContext.getPackageName() + "/" + R.raw.alert4));
                            break;
                        case 5:
                            builder.setSound(Uri.parse("android.resource://" +
                                    mContext.getPackageName() + "/" + R.raw.alarm));
                            break;
                    }
                }
            }

            if (notificationManager != null) {
                //notify user
                notificationManager.notify(ALARM_ID, builder.build());
            }

            Utilities.LogDetailed("WakeAndTakeModel", "notifyUserAlarm", "notified user alarm");
        }

    }

    /**
     * The vibrate setting is read on the calling thread. The Vibrator call runs on a new thread,
     * and a repeat index of -1 plays the pattern once with no loop.
     */
    void vibrate(final long[] pattern) {
        Utilities.LogDetailed("WakeAndTakeModel", "vibrate", "entered");
        boolean bVibrateChecked = Settings.isUsingVibrateNotification(mContext);
        if (bVibrateChecked) {
            new Thread() {
                public void run() {
                    Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    // Devices without vibration hardware skip the call quietly.
                    if (vibrator != null && vibrator.hasVibrator()) {
                        Utilities.LogDetailed("WakeAndTakeModel", "vibrate", "vibrating...");
                        vibrator.vibrate(pattern, -1);
                    }
                }
            }.start();
        }
    }

    /**
     * Runs the provider query and the dose sum on a new thread, so showResults returns without
     * waiting. A new thread starts on each call.
     */
    private void calculateDose() {

        new Thread() {
            public void run() {
                Utilities.LogDetailed("WakeAndTakeModel", "calculateDose", "entered");

                long integration_time_mSec = Settings.getIntegrationTime_mSec(mContext);

                String[] selection_args = new String[3];
                selection_args[0] = DEFAULT_SELECTION_ARGS[0];
                selection_args[1] = DEFAULT_SELECTION_ARGS[1];
                // The third placeholder, "time>?", is filled with the integration time setting in
                // milliseconds.
                selection_args[2] = Long.toString(integration_time_mSec);

                Cursor cursor = mContext.getContentResolver().query(RecordsProviderContract.CONTENT_URI, null, DEFAULT_SELECTION, selection_args, SORT_ORDER);
                if (cursor != null) {
                    // At least two matching rows are needed before a dose is computed. With zero
                    // or one row nothing happens, and the cursor is still closed.
                    if (cursor.getCount() > 1) {

                        float mSvDose = Utilities.getDose(cursor);
                        Utilities.LogDetailed("WakeAndTakeModel", "calculateDose", "Dose mSv: " + mSvDose);
                        // check if it is higher than our threshold.
                        if (mSvDose > ALARM_DOSE_mSv) {
                            notifyUserDoseAlarm(mSvDose);
                        }
                    }
                    cursor.close();
                }
            }
        }.start();


    }

    /**
     * Raises the dose alarm with its own fixed id, so it does not replace the radiation alarm
     * notification. The summary text shows the dose formatted in the user's chosen radiation
     * units.
     */
    private void notifyUserDoseAlarm(float mSvDose) {
        //notify the user if necessary
        if (Settings.isUsingNotifications(mContext)) {
            Intent intent = new Intent(AppConfig.get().ACTIVITY_CLASS_NAME);

            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationManager notificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            int defaults = 6;
            String doseString = Utilities.formatDose(mContext, mSvDose, Settings.getRadiationUnits(mContext));
            int resource = R.string.dose_alarm_summary;
            String summary = String.format(mContext.getString(resource), doseString);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    mContext, "com.alteno.gammapix.notifications.alerts")
                    .setSmallIcon(R.drawable.icon_detect)
                    .setContentTitle(mContext.getString(R.string.dose_alarm_title))
                    .setContentText(summary)
                    .setDefaults(defaults)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);


            if (notificationManager != null) {
                //notify user
                notificationManager.notify(DOSE_ALARM_ID, builder.build());
            }

            Utilities.LogDetailed("WakeAndTakeModel", "notifyUserDoseAlarm", "notified user dose alarm");
        }

    }

    @Override
    public void upgradeSettings() {
        // cool nothing to do here
    }

    @Override
    public void upgradeDatabase() {
        // cool nothing to do here

    }

    @Override
    public void updateDatabase() {
        // cool nothing to do here

    }

    /**
     * msg.what must be a valid State ordinal and msg.arg1 a valid Event ordinal, or the array
     * lookups throw. The method always returns true, marking the message as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // get the state and the event and then  take action
        State currentState = State.values()[msg.what];

        Event event = Event.values()[msg.arg1];

        Utilities.LogDetailed("WakeAndTakeModel", "handleMessage", "current:" + currentState.name() + "  Event:  " + event.name());

        if (currentState == State.START) {
            if (Settings.hasBackground(mContext, mWakeAndTakeCameraId)) {
                //has begun start measurement
                if (Settings.isWakeTakeExtendedEnabled(mContext) || (Utilities.isBatteryReallyGood(mContext) && Utilities.isLateNightTime())) {
                    triggerEvent(Event.WAKE_AND_TAKE_REAL_TIME);
                } else {
                    triggerEvent(Event.WAKE_AND_TAKE);
                }

            } else {
                // ready go for Initialize Button
                triggerEvent(Event.INITIALIZE_BUTTON);
            }
        } else if (currentState == State.COMPLETE) {
            // In COMPLETE only BACKGROUND_READY acts: it posts the notification first and then
            // detaches this model, ending the session.
            if (event == Event.BACKGROUND_READY) {
                notifyUserBackground();
                // no longer nothing to do but unregister callback
                mController.unregisterModelCallback();
            }
        } else if (currentState == State.MEASURE) {
            if (event == Event.COUNTDOWN_EXPIRED) {
                triggerEvent(Event.START_MEASUREMENT);
            }
        }
        return true;
    }

    /**
     * Sends the event through the controller. If the controller is null, the event is dropped
     * quietly.
     */
    public void triggerEvent(Event event) {
        if (mController != null) {
            mController.triggerEvent(event);
        }
    }

    private void notifyUserBackground() {
        //notify the user if necessary
        if (Settings.isUsingNotifications(mContext)) {
            String cameraFacingText = "";

            ArrayList<CameraSettingsInfo> cameraSettingsInfoList = Settings.getCameraSettingsInfoList(mContext);

            Utilities.LogDetailed("WakeAndTakeModel", "notifyUserBackground", "camera " + mWakeAndTakeCameraId);

            // Builds a title such as "Camera 1" plus the front or rear label, shown 1-based, for
            // the camera whose id matches. If no entry matches, the text stays empty and no
            // notification is posted.
            for (CameraSettingsInfo cameraSettingsInfo : cameraSettingsInfoList) {
                if (cameraSettingsInfo.getCameraId() == mWakeAndTakeCameraId) {
                    cameraFacingText = mContext.getString(R.string.camera) + " " + String.format(
                            Locale.getDefault(), "%d", cameraSettingsInfo.getCameraId() + 1) + " " +
                            ((cameraSettingsInfo.isFrontFacing()) ?
                                    mContext.getString(R.string.camera_front_facing)
                                    : mContext.getString(R.string.camera_rear_facing));
                    Utilities.LogDetailed("WakeAndTakeModel", "notifyUserBackground", "camera " + cameraFacingText);
                }
            }

            if (!cameraFacingText.isEmpty()) {

                Intent intent = new Intent(AppConfig.get().ACTIVITY_CLASS_NAME);

                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationManager notificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(
                        mContext, "com.alteno.gammapix.notifications.default")
                        .setSmallIcon(R.drawable.icon_detect)
                        .setContentTitle(cameraFacingText)
                        .setContentText(mContext.getString(R.string.notification_initialized_summary))
                        .setDefaults(6)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

                if (notificationManager != null) {
                    //notify user
                    notificationManager.notify(BACKGROUND_ID + mWakeAndTakeCameraId, builder.build());
                }

                Utilities.LogDetailed("WakeAndTakeModel", "notifyUserBackground", "notified user Background completed");
            }
        }
    }
}
