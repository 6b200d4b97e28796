/*
 * Drives WakeAndTakeModel.showResults with records stored through ReadingsManager.addRecord and
 * inspects posted notifications through the NotificationManager shadow. The alarm notification
 * appears only for an ALARM result above the danger threshold while notifications are enabled. Its
 * tap intent opens GammaPixActivity, which goes on to RecordActivity for that record id. The
 * second test turns on AppConfig's DOSE_INTEGRATOR, inserts older rows directly, and waits for the
 * dose alarm and the main screen's cumulative dose text. tearDown resets the process-wide flag and
 * UI state so they do not carry into later tests.
 */
package com.alteno.gammapix;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.alteno.AppConfig;
import com.alteno.MainScreen;
import com.alteno.ReadingRuns;
import com.alteno.TestRecords;
import com.alteno.gammapixapp.activity.GammaPixActivity;
import com.alteno.gammapixapp.activity.RecordActivity;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The alarm notification for a stored ALARM record, and the cumulative dose with DOSE_INTEGRATOR. */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationTest
{
    /**
     * Notification ids the app posts under; the shadow is queried by id.
     */
    private static final int ALARM_ID = 17;
    private static final int DOSE_ALARM_ID = 18;

    private Application app;
    private GammaPixService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        ReadingRuns.grantPermissions(app);
        ReadingRuns.acceptEula(app);
        Settings.setSharingData(app, false); // nothing here is uploaded
        service = ReadingRuns.startService(app, 42);
        // Cancels the service's timer so no scheduled work runs while the test drives the model by
        // hand.
        service.timerTask.cancel();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown()
    {
        // AppConfig.get() is shared by every test in the process, so the flag the dose test sets
        // must be put back here.
        AppConfig.get().DOSE_INTEGRATOR = false;
        UIStateFactory.getInstance().deactivate(); // the process-wide UI state outlives this test's screen
    }

    /** Stores a wake-and-take result as the service does when a reading ends, and returns its record id. */
    private long storeResult(ResultPresented presented, double mSvPerHour)
    {
        // Only the presented kind and the dose rate (tenth argument, mSv/h) carry values; every
        // other field is NaN, null, false or Integer.MIN_VALUE.
        Result result = new Result(null, null, presented, false, Double.NaN, Double.NaN, null, false, null,
                mSvPerHour, Double.NaN, Double.NaN, Double.NaN, Double.NaN, null, Double.NaN, Double.NaN, Double.NaN,
                null, false, Integer.MIN_VALUE, null, Double.NaN, Double.NaN, null);
        // Uses the wake-and-take reading request from the stored settings and returns the new row
        // id that showResults takes.
        return ReadingsManager.addRecord(service, result, null,
                Settings.loadSettings(service).getReadingRequest(service, ReadingType.WAKE_AND_TAKE), null, null, false);
    }

    @Test
    public void alarmRecordAboveDangerZoneNotifiesAndOpensTheRecord()
    {
        WakeAndTakeModel model = new WakeAndTakeModel(service, service, 0);
        model.showResults(storeResult(ResultPresented.CLEAR, 0.5));
        // 0.005 mSv/h is 0.5 mrad/h (1 mSv = 100 mrad), under the 1 mrad/h limit; 0.5 mSv/h later
        // is 50 mrad/h, above it.
        model.showResults(storeResult(ResultPresented.ALARM, 0.005)); // not above the danger zone (1 mrad/h)
        assertNull(notifications.getNotification(ALARM_ID));

        // commit() writes synchronously, so the next showResults already sees the switch.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app); // as the settings screen stores it
        preferences.edit().putBoolean(Settings.KEY_GET_NOTIFICATIONS_PREF, false).commit();
        // This result is above the threshold, but with the switch off there is still no
        // notification.
        model.showResults(storeResult(ResultPresented.ALARM, 0.5));
        assertNull(notifications.getNotification(ALARM_ID));

        preferences.edit().putBoolean(Settings.KEY_GET_NOTIFICATIONS_PREF, true).commit();
        // The id is kept to match the record id the tap intent must carry.
        long id = storeResult(ResultPresented.ALARM, 0.5);
        model.showResults(id);

        Notification notification = notifications.getNotification(ALARM_ID);
        assertEquals(app.getString(R.string.caption_radiation_detected),
                notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Resolving through the package manager checks that the manifest routes the tap to
        // GammaPixActivity.
        ResolveInfo opens = app.getPackageManager().resolveActivity(tap, 0);
        assertEquals(GammaPixActivity.class.getName(), opens.activityInfo.name);
        // Starting the main screen with the tap intent must make it start RecordActivity next; the
        // -1 default shows up if the extra is missing.
        Activity main = Robolectric.buildActivity(GammaPixActivity.class, tap).setup().get();
        Intent record = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals(id, record.getLongExtra(RecordActivity.KEY_RECORD_ID, -1));
    }

    /** Stores a successful reading of this dose rate from that many hours ago (just the columns the dose reads). */
    private void storeEarlier(long hoursAgo, double mSvPerHour)
    {
        // Only time, successful and dose rate are set, since those are the columns the dose reads.
        ContentValues earlier = new ContentValues();
        earlier.put(RecordsProviderContract.COLUMN_NAME_TIME, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursAgo));
        earlier.put(RecordsProviderContract.COLUMN_NAME_SUCCESSFUL, true);
        earlier.put(RecordsProviderContract.COLUMN_NAME_RESULT_MSVPHR, mSvPerHour);
        TestRecords.insertRow(app, earlier);
    }

    /** Readings of 3 mSv/h an hour ago and now make a 3 mSv dose: the dose alarm and the main screen's dose. */
    @Test
    public void doseIntegratorSumsStoredRecords()
    {
        AppConfig.get().DOSE_INTEGRATOR = true;
        // Only the 1-hour-old row and the new one count: 3 mSv/h held for the hour between them
        // gives 3 mSv. If the 100 mSv/h row were included, the total would be far higher.
        storeEarlier(48, 100.0); // older than the day the dose covers
        storeEarlier(1, 3.0);
        // Formats the expected text with the app's helper and current units, so the check holds
        // whatever unit is set.
        String dose = Utilities.formatDose(app, 3.0f, Settings.getRadiationUnits(app));

        new WakeAndTakeModel(service, service, 0).showResults(storeResult(ResultPresented.CLEAR, 3.0));
        // The test waits for the dose alarm rather than asserting right after showResults returns.
        MainScreen.idleUntil("dose alarm", () -> notifications.getNotification(DOSE_ALARM_ID) != null);
        assertEquals(app.getString(R.string.dose_alarm_summary, dose),
                notifications.getNotification(DOSE_ALARM_ID).extras.getString(Notification.EXTRA_TEXT));

        // A freshly built main screen must show the same dose, after the cumulative dose label and
        // two spaces.
        Activity main = Robolectric.buildActivity(GammaPixActivity.class).setup().get();
        TextView doseView = main.findViewById(com.alteno.gammapixapp.R.id.doseTextView);
        String expected = app.getString(R.string.cumulative_dose) + "  " + dose;
        MainScreen.idleUntil("dose shown", () -> expected.equals(doseView.getText().toString()));
    }
}
