/*
 * Builds and maintains the app's settings screen from a preference XML, then shows, hides or
 * removes entries according to the `AppConfig` feature flags, the camera permission and the values
 * held in `Settings`. `onCreatePreferences` does all the setup once: it looks up the preferences
 * by key, seeds defaults, trims categories and writes the first summaries.
 * `onSharedPreferenceChanged` keeps those summaries current after the user edits a value; it only
 * runs between `onResume` and `onPause`, while the fragment is registered as a listener. Camera
 * names must be supplied through `setCameraInfo` before `onCreatePreferences` runs, since the
 * camera list reads them only there. `onDisplayPreferenceDialog` routes the custom preference
 * types to their own dialog fragments, and the inner `PermissionPreference` sends the user to the
 * system app settings when camera access is missing.
 */
package com.alteno.gammapixapp.fragment;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.alteno.AppConfig;
import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.ClearRecordsPreference;
import com.alteno.gammapix.InitializationPreference;
import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.camera.CameraSettingsInfo;
import com.alteno.gammapixapp.NumberPickerDialogPreference;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.SeekBarPreference;
import com.alteno.gammapixapp.activity.PrivacyConsentActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A {@link PreferenceFragmentCompat} subclass.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request code passed with the intent that opens the system application details screen from
     * `PermissionPreference`.
     */
    private static final int REQUEST_APP_SETTINGS = 168;

    private ListPreference                  mRadiationUnitsListPreference;
    private NumberPickerDialogPreference    mCountdownSecsNumberPickerDialogPreference;
    private NumberPickerDialogPreference    mNumberOfRealtimeMeasurementsNumberPickerDialogPreference;
    /**
     * Camera labels and their matching entry values. They are filled only by `setCameraInfo`, and
     * stay null until it is called with a non-empty array.
     */
    private CharSequence[]                  mEntries;
    private CharSequence[]                  mEntryValues;
    private ListPreference                  mCameraListPreference;
    private NumberPickerDialogPreference    mRepeatMultiplierNumberPickerDialogPreference;
    private NumberPickerDialogPreference    mCargoMeasurements;
    private NumberPickerDialogPreference    mContinuousMeasurements;
    private SeekBarPreference               mSingleStageSecsSeekBarPreference;
    private SwitchPreference                mShowCargoInspectionRecords;
    private SwitchPreference                mShowContinuousInspectionRecords;
    private ListPreference                  mMapLimitListPreference;
    private ListPreference                  mShareDataAdvancedListPreference;
    private ListPreference                  mAutomaticMonitoringDurationListPreference;
    private SwitchPreference                mExtendedWakeAndTakePreference;
    private ListPreference                  mBackgroundDurationMultiplierPreference;
    private ListPreference                  mRapidFireDurationPreference;
    private ListPreference                  mSingleStageDurationPreference;
    private ListPreference                  mCargoDuration;
    private ListPreference                  mContinuousStageDuration;

    /**
     * Kept as a field so the version click listener can add the test category back to the screen
     * after it has been removed.
     */
    PreferenceCategory                      mTestSettings;
    private PreferenceScreen                mPrefScreen;
    /**
     * Counts clicks on the version row, modulo 15. The counter is reset to 0 each time the
     * preferences are created.
     */
    private int                             mVersionClickCount;

    /**
     * The last toast shown when developer settings are toggled. It is cancelled before the next
     * one is shown, so quick toggles do not queue messages.
     */
    private Toast                           mToastObject;
    /**
     * Initialization entries, one per camera that was not skipped. The change listener scans this
     * list. It stays null when the camera branch in `onCreatePreferences` is not taken.
     */
    private ArrayList<InitializationPreference> cameraInitalizationList;
    
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Inflates the XML first; every `findPreference` call below depends on it. Keys that are
        // not in the XML return null.
        addPreferencesFromResource(R.xml.preferences);
        Utilities.Log("SettingsFragment::onCreatePreferences");

        mCameraListPreference = (ListPreference) findPreference("pref_camera_id");
        mCountdownSecsNumberPickerDialogPreference = (NumberPickerDialogPreference) findPreference("pref_countdown_secs");
        mNumberOfRealtimeMeasurementsNumberPickerDialogPreference = (NumberPickerDialogPreference) findPreference("pref_number_of_realtime_measurements");
        SwitchPreference mThirdStagePreference = (SwitchPreference) findPreference("pref_use_long_third_stage");
        mRadiationUnitsListPreference = (ListPreference) findPreference("pref_radiation_units");
        mAutomaticMonitoringDurationListPreference = (ListPreference) findPreference("pref_automatic_monitoring_interval");
        mShareDataAdvancedListPreference = (ListPreference) findPreference("pref_share_data_advanced");
        mMapLimitListPreference = (ListPreference) findPreference("pref_map_limit");
        mBackgroundDurationMultiplierPreference = (ListPreference) findPreference("pref_background_length");
        mRapidFireDurationPreference = (ListPreference) findPreference("pref_rapidfire_duration");
        mSingleStageDurationPreference = (ListPreference) findPreference("pref_single_stage_duration");
        SwitchPreference mEnableAutomaticMonitoringSwitch = (SwitchPreference) findPreference("pref_automatic_monitoring");
        SwitchPreference mShareDataSwitch = (SwitchPreference) findPreference("pref_share_data");
        SwitchPreference mRemoteControlSwitch = (SwitchPreference) findPreference("pref_remote_control");
        mRepeatMultiplierNumberPickerDialogPreference = (NumberPickerDialogPreference) findPreference("pref_repeat_multiplier");
        SwitchPreference mRadonModePreference = (SwitchPreference) findPreference("pref_radon_mode");
        mExtendedWakeAndTakePreference = (SwitchPreference) findPreference("pref_wake_take_extended");

        //Default values for when application is first run and does not have preferences stored
        mCameraListPreference.setDefaultValue("0");
        // These defaults apply to the in-memory preference objects. The next call writes the XML
        // defaults to storage, and with `readAgain` false it does so only if defaults have never
        // been applied before.
        mCountdownSecsNumberPickerDialogPreference.setDefaultValue(10);
        mRepeatMultiplierNumberPickerDialogPreference.setDefaultValue(1);
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);

        mSingleStageSecsSeekBarPreference = (SeekBarPreference) findPreference("pref_single_stage_secs");

        // Setup all the preference screens categories.
        final PreferenceCategory readingCategory = (PreferenceCategory) findPreference("pref_category_reading");
        final PreferenceCategory automaticMonitoringCategory = (PreferenceCategory) findPreference("pref_category_automatic_monitoring");
        final PreferenceCategory advancedCategory = (PreferenceCategory) findPreference("pref_category_advanced");
        final PreferenceCategory initalizationCategory = (PreferenceCategory) findPreference("pref_category_initialization");
        final PreferenceCategory aboutCategory = (PreferenceCategory) findPreference("pref_category_about");
        mTestSettings = (PreferenceCategory) findPreference("pref_category_test");

        // Create Cargo Preferences
        if(AppConfig.get().CARGO_MODE || AppConfig.get().RADON_MODE) {
            mCargoDuration = (ListPreference) findPreference("pref_cargo_duration");
            mContinuousStageDuration = (ListPreference) findPreference("pref_stage_duration_continuous");
            mContinuousMeasurements = (NumberPickerDialogPreference) findPreference("pref_number_of_continuous_measurements");
            mCargoMeasurements = (NumberPickerDialogPreference) findPreference("pref_number_of_cargo_measurements");
            mContinuousMeasurements.setSummary(String.valueOf(mContinuousMeasurements.getValue()) + " " + getString(R.string.pref_number_of_measurements));
            mShowCargoInspectionRecords = (SwitchPreference) findPreference("pref_show_cargo_records");
            mShowContinuousInspectionRecords = (SwitchPreference) findPreference("pref_show_continuous_records");

            mCameraListPreference.setVisible(false);
            findPreference("pref_cargo_duration").setVisible(false);
            findPreference("pref_use_long_third_stage").setVisible(false);
            findPreference("pref_privacy_settings_category").setVisible(false); // Cargo does not have settings for privacy.
            findPreference("pref_category_advanced").setVisible(false);  // there is not advanced settings for Cargo

            // RealTime measurement related do not matter for Cargo
            findPreference("pref_countdown_secs").setVisible(false);
            findPreference("pref_number_of_realtime_measurements").setVisible(false);
            findPreference("pref_category_reading").setVisible(false);
        }

        // Radon mode hides even more on top of the cargo set, including the records filters, the
        // best-camera entries, initialization and the about category.
        if(AppConfig.get().RADON_MODE) {
            ((PreferenceCategory) findPreference("pref_category_records_filters")).setVisible(false);
            findPreference("pref_countdown_secs").setVisible(false);
            findPreference("pref_camera_id").setVisible(false);
            findPreference("pref_best_camera").setVisible(false);
            findPreference("pref_best_camera_quality").setVisible(false);
            findPreference("pref_stage_duration_continuous").setVisible(false);
            findPreference("pref_number_of_continuous_measurements").setVisible(false);

            findPreference("pref_category_initialization").setVisible(false);
            findPreference("pref_category_about").setVisible(false);
        }

        if (AppConfig.get().CAMERA) {
            if(mCameraListPreference != null) {
                // The camera list is filled only when camera permission is granted and
                // `setCameraInfo` has already supplied non-empty labels and values. Otherwise the
                // list is disabled.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED &&
                        mEntries != null && mEntryValues != null && mEntries.length > 0 && mEntryValues.length > 0) {
                    mCameraListPreference.setEntryValues(mEntryValues);
                    mCameraListPreference.setEntries(mEntries);
                    CharSequence summary = mCameraListPreference.getEntry();
                    // A stored id with no matching entry, for example "2" after only two cameras
                    // were reported, gives a null entry. In that case the first camera is selected
                    // so the summary is never empty.
                    if (summary == null) {
                        mCameraListPreference.setValueIndex(0);
                        summary = mCameraListPreference.getEntry();
                    }
                    mCameraListPreference.setSummary(summary);
                } else {
                    // no camera permission or no camera entries set
                    mCameraListPreference.setEnabled(false);

                    // Without permission, the disabled list is swapped for a
                    // `PermissionPreference` in the reading category. With permission but no
                    // camera labels, the disabled list stays in place.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (mCameraListPreference != null && readingCategory != null) {
                            readingCategory.removePreference(mCameraListPreference);
                        }
                        PermissionPreference permissionPreference = new PermissionPreference(getActivity());
                        permissionPreference.setTitle(R.string.camera);
                        permissionPreference.setSummary(R.string.permission_denied);

                        if (readingCategory != null)
                            readingCategory.addPreference(permissionPreference);
                    }
                }
            }
        }
        else if (mCameraListPreference != null && readingCategory != null){
            readingCategory.removePreference(mCameraListPreference);
        }

        // Chooses the singular unit only for exactly 1, so 10 shows as "10" plus the plural
        // string.
        String sec = this.getString(R.string.seconds);
        int countdownLength = mCountdownSecsNumberPickerDialogPreference.getValue();
        if (countdownLength == 1) {
            sec = this.getString(R.string.second);
        }
        mCountdownSecsNumberPickerDialogPreference.setSummary(String.format(Locale.getDefault(), "%d", countdownLength) + " " + sec);

        // Without rapid fire, the real-time measurement count is removed from the screen rather
        // than given a summary.
        if (AppConfig.get().RAPID_FIRE) {
            mNumberOfRealtimeMeasurementsNumberPickerDialogPreference.setSummary(String.format(java.util.Locale.getDefault(), "%d", mNumberOfRealtimeMeasurementsNumberPickerDialogPreference.getValue()) 
            + " " + getString(R.string.pref_number_of_measurements));
        } else {
            if(readingCategory != null && mNumberOfRealtimeMeasurementsNumberPickerDialogPreference != null) {
                readingCategory.removePreference(mNumberOfRealtimeMeasurementsNumberPickerDialogPreference);
            }
        }

        RadiationUnit units = Settings.getRadiationUnits(getActivity());
        // A null entry means the stored value matches none of the list values. The list is then
        // set from the unit that `Settings` reports: "0" for rads and "1" for anything else.
        if (mRadiationUnitsListPreference.getEntry() == null) {
            if (RadiationUnit.RADS == units) {
                mRadiationUnitsListPreference.setValue("0");
            } else {
                mRadiationUnitsListPreference.setValue("1");
            }
        }
        mRadiationUnitsListPreference.setSummary(mRadiationUnitsListPreference.getEntry());

        // The automatic monitoring switch survives only when wake-and-take is on, disabling it is
        // allowed, and the interval mode is off. Any other combination removes it.
        if (!AppConfig.get().WAKE_AND_TAKE || !AppConfig.get().ALLOW_DISABLE_WAKE_AND_TAKE
                || AppConfig.get().WAKE_AND_TAKE_INTERVAL) {
            if(advancedCategory != null && mEnableAutomaticMonitoringSwitch != null) {
                advancedCategory.removePreference(mEnableAutomaticMonitoringSwitch);
            }
        }

        if (!AppConfig.get().REMOTE_CONTROL) {
            if(advancedCategory != null && mRemoteControlSwitch != null) {
                advancedCategory.removePreference(mRemoteControlSwitch);
            }
        }

        //set summary text for repeat preference
        if (AppConfig.get().REPEAT_MEASUREMENTS) {
            String repeatDescription = getString(R.string.pref_repeat);
            // A count of 1 shows the no-repeat text. A count of 3 shows the repeat text, then " 3
            // ", then the times text.
            int mRepeatCount = mRepeatMultiplierNumberPickerDialogPreference.getValue();
            if (mRepeatCount == 1) {
                repeatDescription = getString(R.string.pref_no_repeat);
            }
            else {
                repeatDescription += " " + mRepeatCount + " " + getString(R.string.pref_repeat_times);
            }
            mRepeatMultiplierNumberPickerDialogPreference.setSummary(repeatDescription);
        } else if (advancedCategory != null && mRepeatMultiplierNumberPickerDialogPreference != null){
            advancedCategory.removePreference(mRepeatMultiplierNumberPickerDialogPreference);
        }

        // Single stage setup
        if (AppConfig.get().SINGLE_STAGE_SECS) {
            int progress = Settings.getSingleStageSec(getActivity());
            mSingleStageSecsSeekBarPreference.setSummary(progress + " " + getString(R.string.seconds));
        } else {
            if (readingCategory != null && mSingleStageSecsSeekBarPreference != null) {
                readingCategory.removePreference(mSingleStageSecsSeekBarPreference);
            }
        }

        // The long third stage switch is kept only when both `THREE_STAGE` and `THREE_STAGE_LONG`
        // are set.
        if (!AppConfig.get().THREE_STAGE_LONG || !AppConfig.get().THREE_STAGE) {
            if(readingCategory != null && mThirdStagePreference != null) {
                readingCategory.removePreference(mThirdStagePreference);
            }
        }
        if (!AppConfig.get().ALLOW_DISABLE_DATA_SHARING) {
            if(advancedCategory != null && mShareDataSwitch != null) {
                advancedCategory.removePreference(mShareDataSwitch);
            }
        }
        if (!AppConfig.get().ALLOW_DISABLE_DATA_SHARING_ADVANCED) {
            if(advancedCategory != null && mShareDataAdvancedListPreference != null) {
                advancedCategory.removePreference(mShareDataAdvancedListPreference);
            }
        }
        if (!AppConfig.get().MAP) {
            if(advancedCategory != null && mMapLimitListPreference != null) {
                advancedCategory.removePreference(mMapLimitListPreference);
            }
        }
        // This must come after all the removals from the advanced category above, so that a
        // category left empty by them is dropped from the screen as well.
        if (advancedCategory != null && advancedCategory.getPreferenceCount() == 0) {
            getPreferenceScreen().removePreference(advancedCategory);
        }

        // Initialization rows are built only when the camera feature is on and permission is
        // granted. In every other case the whole initialization category is removed.
        if (AppConfig.get().CAMERA && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if(initalizationCategory != null) {
                // Initialization Preferences
                // add a preference by default so that the background data for the camera can be cleared
                ArrayList<CameraSettingsInfo> cameraInfo = Settings.getCameraSettingsInfoList(getActivity());
                cameraInitalizationList = new ArrayList<>();
                for (CameraSettingsInfo settings : cameraInfo) {
                    // Skip all but the first camera on blacklisted devices
                    if (Utilities.shouldBlacklist() && settings.getCameraId() > 0) {
                        continue;
                    }
                    InitializationPreference preference = new InitializationPreference(getActivity(), settings.getCameraId());
                    // The key embeds the camera id, so the dialog fragment can find this
                    // preference again by key.
                    preference.setKey("init_pref_key_camera_" + settings.getCameraId());
                    String cameraSetting = "";
                    // Titles are one-based, so camera id 0 appears as "1", followed by its facing
                    // text.
                    cameraSetting += getString(R.string.camera) + " " + String.format(Locale.getDefault(), "%d", settings.getCameraId() + 1) + " ";

                    // Specify whether camera is front facing or rear facing
                    cameraSetting += getString(settings.isFrontFacing()? R.string.camera_front_facing : R.string.camera_rear_facing);

                    preference.setTitle(cameraSetting);
                    int cameraStatus = settings.hasBackground() ? R.string.settings_initialization_initialized :
                            R.string.settings_initialization_uninitialized;
                    preference.setSummary(cameraStatus);

                    // Only cameras with stored background data get a confirmation dialog. The
                    // others are disabled and not selectable, so they cannot open a dialog.
                    if (settings.hasBackground()) {
                        preference.setDialogIcon(android.R.drawable.ic_dialog_alert);
                        preference.setDialogTitle(R.string.clear_background_data);
                        preference.setDialogMessage(R.string.ask_to_clear_initialization_data);
                        preference.setNegativeButtonText(R.string.button_no);
                        preference.setPositiveButtonText(R.string.button_yes);
                    }
                    else {
                        preference.setEnabled(false);
                        preference.setSelectable(false);

                    }
                    cameraInitalizationList.add(preference);
                }

                // Cargo mode shows only the first camera's row. The other modes show every row in
                // the list.
                if (AppConfig.get().CARGO_MODE) {
                    initalizationCategory.addPreference(cameraInitalizationList.get(0));
                }
                else {
                    for (InitializationPreference clearDataPreferences : cameraInitalizationList) {
                        initalizationCategory.addPreference(clearDataPreferences);
                    }
                }
            }
        }
        else if (initalizationCategory != null) {
            getPreferenceScreen().removePreference(initalizationCategory);
        }

        if (!AppConfig.get().WAKE_AND_TAKE_INTERVAL) {
            if(automaticMonitoringCategory != null) {
                getPreferenceScreen().removePreference(automaticMonitoringCategory);
            }
        } else {
            // A null value means nothing has been stored yet. The list then falls back to its
            // fourth entry (index 3) before the summary is read from it.
            if (mAutomaticMonitoringDurationListPreference.getValue() == null) { // no value stored yet
                mAutomaticMonitoringDurationListPreference.setValueIndex(3);
            }

            Utilities.Log("Settings.PREF_AUTOMATIC_MONITORING_INTERVAL_INDEX_DEFAULT: 3");
            mAutomaticMonitoringDurationListPreference.setSummary(mAutomaticMonitoringDurationListPreference.getEntry());
        }

        Preference mGroupIdChecker = findPreference("pref_group_id");
        if (mGroupIdChecker != null) {
            String group = Settings.getGroupId(getActivity());
            // The group id and device name rows are removed from the about category when their
            // value is null or empty. Otherwise the value itself becomes the summary.
            if (group == null || group.isEmpty()) {
                if(aboutCategory != null) {
                    aboutCategory.removePreference(mGroupIdChecker);
                }
            } else {
                mGroupIdChecker.setSummary(group);
            }
        }

        Preference mDeviceNameChecker = findPreference("pref_device_name");
        if (mDeviceNameChecker != null) {
            String deviceName = Settings.getDeviceName(getActivity());

            if (deviceName == null || deviceName.isEmpty()) {
                if(aboutCategory != null) {
                    aboutCategory.removePreference(mDeviceNameChecker);
                }
            } else {
                mDeviceNameChecker.setSummary(deviceName);
            }
        }

        Preference appExpiryPreference = findPreference("pref_about_app_expiry");
        // The expiry row is kept when either licensing flag is set, and removed from the about
        // category otherwise.
        if (AppConfig.get().STORE_EXPIRY || AppConfig.get().NETWORK_LICENSE) {
            if (appExpiryPreference != null) {
                long expiry = Settings.getLicenseExpiry(getActivity());
                if(expiry > 0 && expiry != Long.MAX_VALUE) {
                    java.text.DateFormat df = DateFormat.getDateFormat(getActivity());
                    // Expiry is held in seconds and Date takes milliseconds, hence the factor of
                    // 1000. A value of 0 or less, or Settings' none-stored Long.MAX_VALUE, leaves
                    // the summary as defined in the XML.
                    appExpiryPreference.setSummary(df.format(new Date(expiry * 1000)));
                }
            }
        }
        else {
            if (appExpiryPreference != null && aboutCategory != null)
                aboutCategory.removePreference(appExpiryPreference);
        }

        // Read before the screen is finished so the test category can be removed when it should
        // not be visible. The version toggle later flips this stored flag.
        boolean canShowDebugOptions = Settings.isTestSettingsVisible(getActivity());
        Preference privacyPreference = findPreference("pref_privacy_settings");
        // The click opens the privacy consent screen with a boolean extra set to true. Returning
        // true marks the click as handled.
        privacyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent privacyIntent = new Intent(getActivity(), PrivacyConsentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.alteno.gammapix.privacy.isFromSettings", true);
                privacyIntent.putExtras(bundle);
                startActivity(privacyIntent);
                return true;
            }
        });
        mPrefScreen = (PreferenceScreen) findPreference("preference_screen");

        if (!canShowDebugOptions) {
            // Removes the category from the screen, but `mTestSettings` still holds it, so the
            // version listener can add it back without looking it up again.
            mPrefScreen.removePreference(mTestSettings);
        }

        mVersionClickCount = 0;
        // Clicking the version 15 times toggles the developer settings
        Preference mVersionChecker = findPreference("pref_app_version");
        if (mVersionChecker != null) {
            mVersionChecker.setSummary(AppConfig.get().APP_VERSION_NAME);


            if (AppConfig.get().ALLOW_TEST_SETTINGS_SCREEN) {
                mVersionChecker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The counter wraps at 15. Clicks 1 to 10 are silent. Clicks 11 to 14
                        // toast 4, 3, 2 and 1 clicks left. The 15th click computes (14 + 1) % 15 =
                        // 0 and runs the toggle.
                        int versionClicks = 10;
                        mVersionClickCount = (mVersionClickCount + 1) % (versionClicks + 5);
                        if (mVersionClickCount > versionClicks) {
                            String messageText = (versionClicks + 5 - mVersionClickCount) + " clicks left";
                            Toast.makeText(getActivity(), messageText, Toast.LENGTH_LONG).show();
                        } else if (mVersionClickCount == 0) {
                            boolean showDevelopmentSettings = Settings.isTestSettingsVisible(getActivity());

                            String messageText = "";

                            // Before hiding the test category, the extended wake switch is
                            // unchecked and three duration lists go back to their first entry, so
                            // the hidden settings do not keep developer values.
                            if (showDevelopmentSettings) {

                                mExtendedWakeAndTakePreference.setChecked(false);
                                mBackgroundDurationMultiplierPreference.setValueIndex(0);
                                mRapidFireDurationPreference.setValueIndex(0);
                                mSingleStageDurationPreference.setValueIndex(0);

                                mPrefScreen.removePreference(mTestSettings);
                                messageText = "Developer Settings Disabled";
                            } else {
                                mPrefScreen.addPreference(mTestSettings);
                                messageText = "Developer Settings Unlocked";
                            }
                            if (mToastObject != null) {
                                mToastObject.cancel();
                            }
                            mToastObject = Toast.makeText(getActivity(), messageText, Toast.LENGTH_LONG);
                            mToastObject.show();

                            // Stores the inverted visibility, so the next time this screen is
                            // built the check at the top removes or keeps the test category to
                            // match.
                            Settings.setTestSettingsVisibility(getActivity(), !showDevelopmentSettings);
                        }

                        return true;
                    }

                });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This uses the platform action bar, which can be null under an AppCompat toolbar, so the
        // title and up button are set only when it exists.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.menu_settings));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Checks the custom types in order and the first match wins. Each dialog fragment is built
        // from the preference key, and the fragment is set as its target so the dialog can look
        // the preference up again. Unknown types fall through to the default handling.
        if (preference instanceof InitializationPreference) {
            final InitializationPreferenceDialogFragment f = InitializationPreferenceDialogFragment.newInstance(preference.getKey(), ((InitializationPreference) preference).getCameraId());
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), null);
        }
        else if (preference instanceof ClearRecordsPreference) {
            final ClearRecordsPreferenceFragment f = ClearRecordsPreferenceFragment.newInstance(preference.getKey());
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), null);
        }
        else if (preference instanceof NumberPickerDialogPreference) {
            final NumberPickerDialogPreferenceFragment f = NumberPickerDialogPreferenceFragment.newInstance(preference.getKey());
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), null);
        }
        else if (preference instanceof SeekBarPreference) {
            final SeekBarPreferenceDialogFragment f = SeekBarPreferenceDialogFragment.newInstance(preference.getKey());
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), null);
        }
        else if (preference instanceof PermissionPreference) {
            // It has no key for a dialog fragment to find it by; it listens to its dialog itself.
            final PermissionPreference p = (PermissionPreference) preference;
            // The positive button calls back into the preference, which opens the system settings.
            // The negative button has no listener and only closes the dialog.
            new AlertDialog.Builder(getActivity())
                    .setTitle(p.getDialogTitle())
                    .setMessage(p.getDialogMessage())
                    .setPositiveButton(p.getPositiveButtonText(), p)
                    .setNegativeButton(p.getNegativeButtonText(), null)
                    .show();
        }
        else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        int numMeasurements = 0;
        int duration = 0;
        String message = "";
        switch (key) {
            case "pref_single_stage_secs":
                try {
                    // Reads 90 when nothing is stored. The value is written into the seek bar as
                    // well as its summary.
                    int progress = sharedPreferences.getInt(key, 90);
                    mSingleStageSecsSeekBarPreference.setValue(progress);
                    mSingleStageSecsSeekBarPreference.setSummary(progress + " " + getString(R.string.seconds));
                } catch (NumberFormatException e){
                    AutomaticErrorReporting.reportError(e);
                }
                break;
            case "pref_number_of_realtime_measurements":
                numMeasurements = sharedPreferences.getInt(key, 20);
                mNumberOfRealtimeMeasurementsNumberPickerDialogPreference.setSummary(String.format(java.util.Locale.getDefault(), "%d",
                        numMeasurements) + " " + getString(R.string.pref_number_of_measurements));
                break;
            case "pref_number_of_cargo_measurements":
                // The cargo and continuous counts are written back into their pickers as well as
                // their summaries. Both fall back to 20 when nothing is stored.
                numMeasurements = sharedPreferences.getInt(key, 20);
                mCargoMeasurements.setValue(numMeasurements);
                mCargoMeasurements.setSummary(numMeasurements + " " + getString(R.string.pref_number_of_measurements));
                break;
            case "pref_number_of_continuous_measurements":
                numMeasurements = sharedPreferences.getInt(key, 20);
                mContinuousMeasurements.setValue(numMeasurements);
                mContinuousMeasurements.setSummary(numMeasurements + " " + getString(R.string.pref_number_of_measurements));
                break;
            case "pref_countdown_secs":
                // The unit word is chosen from the stored value, while the number shown is read
                // from the picker object.
                int countdownSecs = sharedPreferences.getInt(key, 10);
                String sec = this.getString(R.string.seconds);
                if (countdownSecs == 1) {
                    sec = this.getString(R.string.second);
                }
                mCountdownSecsNumberPickerDialogPreference.setSummary(String.format(Locale.getDefault(), "%d", mCountdownSecsNumberPickerDialogPreference.getValue()) + " " + sec);

                break;
            case "pref_camera_id":
                // Sets the list from the stored id, falling back to "0", and then shows that
                // entry's label as the summary.
                String currCamId = sharedPreferences.getString(key, "0");
                mCameraListPreference.setValue(currCamId);
                CharSequence currentDescriptor = mCameraListPreference.getEntry();
                mCameraListPreference.setSummary(currentDescriptor);
                break;
            case "pref_rapidfire_duration":
                String rapidFireDuration = sharedPreferences.getString(key, Settings.PREF_RAPIDFIRE_DURATION_DEFAULT);
                sec = getString(R.string.seconds);
                // Singular only for the exact string "1". Any other text, including "01", gets the
                // plural unit.
                if (rapidFireDuration.equals("1")) {
                    sec = getString(R.string.second);
                }
                message = rapidFireDuration + " " + sec;
                mRapidFireDurationPreference.setSummary(message);
                break;
            case "pref_single_stage_duration":
                try {
                    // The stored string is parsed and divided by 60 using integer division, so
                    // "90" gives 1 and shows the singular unit, and "150" gives 2. Text that does
                    // not parse is reported instead of shown.
                    duration = Integer.parseInt(sharedPreferences.getString(key, Settings.PREF_SINGLE_STAGE_DURATION_DEFAULT));
                    duration /= 60;
                    String min = getString(R.string.minutes);
                    if (duration == 1) {
                        min = getString(R.string.minute);
                    }
                    message = duration + " " + min;
                    mSingleStageDurationPreference.setSummary(message);
                }
                catch (Exception e){
                    AutomaticErrorReporting.reportError(e);
                }
                break;
            case "pref_radiation_units":
                String radUnit = sharedPreferences.getString(key, Settings.PREF_RADIATION_UNITS_DEFAULT);
                mRadiationUnitsListPreference.setValue(radUnit);
                mRadiationUnitsListPreference.setSummary(mRadiationUnitsListPreference.getEntry());
                break;
            case "pref_automatic_monitoring_interval":
                String indexString = sharedPreferences.getString(key, Integer.toString(3));
                mAutomaticMonitoringDurationListPreference.setValue(indexString);
                mAutomaticMonitoringDurationListPreference.setSummary(mAutomaticMonitoringDurationListPreference.getEntry());
                break;
            case "pref_background_length":
                // Appends an "x" to the stored multiplier, so "2" appears as "2x".
                String scaleDuration = sharedPreferences.getString(key, Settings.PREF_BACKGROUND_LENGTH_DEFAULT) + "x";
                mBackgroundDurationMultiplierPreference.setSummary(scaleDuration);
                break;
            case "pref_repeat_multiplier":
                try {

                    String repeatDescription = getString(R.string.pref_repeat);
                    // Uses the same wording as the setup in `onCreatePreferences`, falling back to
                    // 1 (no repeat) when nothing is stored.
                    int repeatCount = sharedPreferences.getInt(key, 1);
                    if (repeatCount == 1) {
                        repeatDescription = getString(R.string.pref_no_repeat);
                    }
                    else {
                        repeatDescription += " " + repeatCount + " " + getString(R.string.pref_repeat_times);
                    }
                    mRepeatMultiplierNumberPickerDialogPreference.setSummary(repeatDescription);
                } catch (NumberFormatException e){
                    AutomaticErrorReporting.reportError(e);
                }
                break;
            case "pref_share_data_advanced":
                String advancedShareDataSetting = sharedPreferences.getString(key, Settings.PREF_SHARE_DATA_ADVANCED_DEFAULT);
                mShareDataAdvancedListPreference.setValue(advancedShareDataSetting);
                mShareDataAdvancedListPreference.setSummary(mShareDataAdvancedListPreference.getEntry());
                break;
            case "pref_map_limit":
                String limit = sharedPreferences.getString(key, Settings.PREF_MAP_LIMIT_DEFAULT);
                // The raw stored string is shown as the summary, with no label lookup.
                mMapLimitListPreference.setSummary(limit);
                break;
            default:
                if(cameraInitalizationList != null) {
                    for (InitializationPreference preference : cameraInitalizationList) {
                        // Matches keys of the form "pref_camera_background_" plus a camera id. Any
                        // change to such a key disables that camera's row, whatever the new value;
                        // only the summary depends on the stored boolean.
                        if (key.equals("pref_camera_background_" + preference.getCameraId())) {
                            int cameraStatus = sharedPreferences.getBoolean(key, false) ? R.string.settings_initialization_initialized :
                                    R.string.settings_initialization_uninitialized;
                            preference.setSummary(cameraStatus);
                            preference.setEnabled(false);
                            preference.setSelectable(false);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Builds entry values as string indexes, so three labels give "0", "1" and "2". A null or
     * empty array leaves the previous state unchanged. The result is read only by
     * `onCreatePreferences`, so this must be called before the preferences are created.
     */
    public void setCameraInfo(CharSequence[]  entries) {
        if(entries != null) {
            int size = entries.length;
            if (size > 0) {
                mEntries = entries;
                mEntryValues = new CharSequence[size];
                for (int i = 0; i < size; ++i) {
                    mEntryValues[i] = Integer.toString(i);
                }

                // Keep only the first camera on blacklisted devices
                if (Utilities.shouldBlacklist()) {
                    // When `Utilities.shouldBlacklist()` is true, both arrays are cut down to
                    // their first element, leaving only label 0 with value "0".
                    CharSequence[] mDummyEntries = new CharSequence[1];
                    CharSequence[] mDummyEntriesValues = new CharSequence[1];
                    mDummyEntries[0] = mEntries[0];
                    mDummyEntriesValues[0] = mEntryValues[0];
                    mEntries = mDummyEntries;
                    mEntryValues = mDummyEntriesValues;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in `onPause` limits summary updates to the time the
        // fragment is resumed.
        Settings.registerListener(getActivity(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Settings.unregisterListener(getActivity(), this);
    }

    /**
     * Inner, non-static class, so it can call the fragment's `getActivity` and
     * `startActivityForResult`. It has no key, and `onDisplayPreferenceDialog` shows its dialog
     * directly with this object as the positive-button listener.
     */
    class PermissionPreference extends DialogPreference implements DialogInterface.OnClickListener {

        public PermissionPreference(Context context) {
            this(context, null);
        }

        /**
         * Sets the dialog title, message and positive button text in code. The public constructor
         * passes null attributes to this one.
         */
        private PermissionPreference(Context context, AttributeSet attrs) {
            super(context, attrs);

            setDialogMessage(R.string.permission_camera_needed);
            setPositiveButtonText(R.string.menu_settings);
            setDialogTitle(R.string.permission_camera_title);

        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                intent.setData(uri);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivityForResult(intent, REQUEST_APP_SETTINGS);

                getActivity().onBackPressed();
            }
        }

    }
}
