/*
 * Opens the settings screen through the main screen's options menu, drives each preference through
 * its dialog or click, and checks both the stored setting and the summary shown. It then reopens
 * the screen to see that the summaries are rebuilt from storage. The second test runs without
 * camera permission and follows the permission row to the system's app-details screen. The helpers
 * open a preference's dialog, pick a list entry or press OK, and each idles the main looper so the
 * dialog and summary updates are applied before the asserts. Camera state is reset after each
 * test.
 */
package com.alteno.gammapixapp.activity;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.alteno.MainScreen;
import com.alteno.ReadingRuns;
import com.alteno.TestRecords;
import com.alteno.TestServer;
import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.RecordsProviderContract;
import com.alteno.gammapix.Settings;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.fragment.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before
    public void startServer() throws Exception
    {
        // the service the main screen starts uploads what it records
        server = TestServer.start(app);
    }

    @After
    public void stopServerAndRemoveCameras()
    {
        server.stop();
        // the app keeps its camera list in a static field: leave it empty for the tests that follow
        ShadowCameraManager.reset();
        // Called after the shadow reset, it rebuilds the app's camera list from the now-empty
        // camera manager.
        com.alteno.gammapix.camera.CameraManager.getCameraHardwareInfo(app);
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings screen as the main screen's options menu opens it. */
    private SettingsFragment openFromMenu()
    {
        GammaPixActivity main = MainScreen.start(new Intent()).activity;
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        // SettingsActivity hosts SettingsFragment in android.R.id.content; the cast fails the test
        // if something else is there.
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static AlertDialog open(SettingsFragment fragment, String key)
    {
        fragment.findPreference(key).performClick();
        idle();
        // The latest dialog is the one the click just opened; the cast expects the androidx
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(SettingsFragment fragment, String key, String entry)
    {
        // Clicks the first row whose text contains the entry; for a list preference that stores
        // the value and closes the dialog.
        shadowOf(open(fragment, key).getListView()).clickFirstItemContainingText(entry);
        idle();
    }

    private static void ok(AlertDialog dialog)
    {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String summary(SettingsFragment fragment, String key)
    {
        // String.valueOf turns a null summary into "null" instead of throwing.
        return String.valueOf(fragment.findPreference(key).getSummary());
    }

    @Test
    public void everyPreferenceIsShownAndStoredAndSurvivesARestart()
    {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Two cameras are registered, rear "0" and front "1", and only camera 0 has an established
        // background.
        ReadingRuns.addCamera(app, "0", CameraCharacteristics.LENS_FACING_BACK);
        ReadingRuns.addCamera(app, "1", CameraCharacteristics.LENS_FACING_FRONT);
        Settings.setBackgroundEstablished(app, 0, true);
        // a successful record, already uploaded, so that only clearing removes it
        ContentValues record = new ContentValues();
        record.put(RecordsProviderContract.COLUMN_NAME_SUCCESSFUL, true);
        record.put(RecordsProviderContract.COLUMN_NAME_UPLOADED, true);
        TestRecords.insertRow(app, record);

        SettingsFragment fragment = openFromMenu();
        // no expiry stored: the row keeps its XML summary
        assertEquals(app.getString(R.string.pref_about_app_expiry_unknown), summary(fragment, "pref_about_app_expiry"));

        // Picking by label stores the camera id "1", and the summary shows the same label.
        pick(fragment, "pref_camera_id", "Camera 2 front facing");
        assertEquals("1", Settings.getCameraId(app));
        assertEquals("Camera 2 front facing", summary(fragment, "pref_camera_id"));

        AlertDialog countdown = open(fragment, "pref_countdown_secs");
        NumberPicker picker = countdown.findViewById(R.id.number_picker);
        assertEquals(0, picker.getMinValue());
        assertEquals(60, picker.getMaxValue());
        // The countdown picker spans 0 to 60 and starts at 10; the value set here is stored only
        // after OK.
        assertEquals(10, picker.getValue());
        picker.setValue(5);
        ok(countdown);
        assertEquals(5, Settings.getCountdownSec(app));
        assertEquals("5 seconds", summary(fragment, "pref_countdown_secs"));

        AlertDialog counts = open(fragment, "pref_number_of_realtime_measurements");
        ((NumberPicker) counts.findViewById(R.id.number_picker)).setValue(30);
        ok(counts);
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(app).getInt(Settings.KEY_NUMBER_OF_REALTIME_MEASUREMENTS_PREF, 0));
        assertEquals("30 measurements", summary(fragment, "pref_number_of_realtime_measurements"));

        pick(fragment, "pref_radiation_units", "Sieverts");
        assertEquals(RadiationUnit.SIEVERTS, Settings.getRadiationUnits(app));
        assertEquals("Sieverts", summary(fragment, "pref_radiation_units"));

        AlertDialog singleStage = open(fragment, "pref_single_stage_secs");
        SeekBar seekBar = singleStage.findViewById(R.id.seekbar);
        // The seek bar runs 0 to 270 and starts at 60. Progress 90 stores 120 seconds, and
        // reopening the dialog shows 90 again, so the dialog converts between the two in both
        // directions.
        assertEquals(270, seekBar.getMax());
        assertEquals(60, seekBar.getProgress());
        seekBar.setProgress(90);
        ok(singleStage);
        assertEquals(120, Settings.getSingleStageSec(app));
        assertEquals("120 seconds", summary(fragment, "pref_single_stage_secs"));
        AlertDialog reopened = open(fragment, "pref_single_stage_secs");
        assertEquals(90, ((SeekBar) reopened.findViewById(R.id.seekbar)).getProgress());
        // The negative button closes the reopened dialog without changing the stored 120.
        reopened.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // One click toggles the checkbox from its default false to true.
        fragment.findPreference("pref_use_long_third_stage").performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Settings.KEY_USE_LONG_THIRD_STAGE_PREF, false));

        pick(fragment, "pref_automatic_monitoring_interval", "1 hour");
        assertEquals(60, Settings.getAutomaticMonitoringDurationMin(app));
        assertEquals("1 hour", summary(fragment, "pref_automatic_monitoring_interval"));

        fragment.findPreference("pref_share_data").performClick();
        // The click flips share data to off; the advanced sharing mode below is a separate list
        // choice.
        assertFalse(Settings.isSharingData(app));
        pick(fragment, "pref_share_data_advanced", "Sometimes");
        assertEquals(Settings.ShareMode.SOMETIMES, Settings.getSharingDataAdvancedMode(app));

        pick(fragment, "pref_map_limit", "500");
        assertEquals("500", Settings.getMapLimit(app));
        assertEquals("500", summary(fragment, "pref_map_limit"));

        // camera 1 has a background; camera 2 has none to clear
        Preference camera1 = fragment.findPreference("init_pref_key_camera_0");
        // Background rows are keyed by camera index from 0 but titled from 1; camera 1, with no
        // background, has its row disabled.
        assertEquals("Camera 1 rear facing", camera1.getTitle().toString());
        assertEquals("Background established", camera1.getSummary().toString());
        assertFalse(fragment.findPreference("init_pref_key_camera_1").isEnabled());
        // Confirming clears camera 0's background, and the row's summary updates in place.
        ok(open(fragment, "init_pref_key_camera_0"));
        assertFalse(Settings.hasBackground(app, 0));
        assertEquals("No background", camera1.getSummary().toString());

        AlertDialog clear = open(fragment, "pref_clear_records");
        // Rows exist before clearing, including the uploaded record inserted at the start.
        assertTrue(TestRecords.rows(app, null) > 0);
        ok(clear);
        assertEquals(0, TestRecords.rows(app, null));

        fragment.findPreference("pref_privacy_settings").performClick();
        // The privacy row opens PrivacyConsentActivity with IS_SETTINGS_ID set to true.
        Intent privacy = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals(PrivacyConsentActivity.class.getName(), privacy.getComponent().getClassName());
        assertTrue(privacy.getBooleanExtra(PrivacyConsentActivity.IS_SETTINGS_ID, false));

        // A new main screen and settings screen, so these summaries come from the stored
        // preferences and not from the previous fragment.
        SettingsFragment again = openFromMenu();
        assertEquals("Camera 2 front facing", summary(again, "pref_camera_id"));
        assertEquals("5 seconds", summary(again, "pref_countdown_secs"));
        assertEquals("Sieverts", summary(again, "pref_radiation_units"));
        assertEquals("120 seconds", summary(again, "pref_single_stage_secs"));
        assertEquals("1 hour", summary(again, "pref_automatic_monitoring_interval"));
        assertEquals("500", summary(again, "pref_map_limit"));
    }

    @Test
    public void withoutCameraPermissionTheCameraRowSendsTheUserToTheAppsSystemSettings()
    {
        SettingsFragment fragment = openFromMenu();
        // Without camera permission, the camera row and the initialization category are not added.
        assertNull(fragment.findPreference("pref_camera_id"));
        assertNull(fragment.findPreference("pref_category_initialization"));
        PreferenceGroup reading = fragment.findPreference("pref_category_reading");
        // The permission row is the last row in the reading category.
        Preference permission = reading.getPreference(reading.getPreferenceCount() - 1);
        assertEquals("Permission denied", permission.getSummary().toString());

        permission.performClick();
        idle();
        // OK in the explanation dialog starts the app-details intent and finishes the settings
        // activity.
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        Intent intent = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        // The intent's data names this package with a package: URI.
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        assertTrue(fragment.requireActivity().isFinishing());
    }
}
