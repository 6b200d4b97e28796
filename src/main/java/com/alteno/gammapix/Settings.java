/*
 * Stores the app's user, license, camera and reading settings in the default SharedPreferences,
 * which is all the state it shares. It gives two ways in. Static helpers read or write one key at
 * a time and fall back to a default constant when the key is absent. An instance is a snapshot
 * built by loadSettings, changed through its setters and saved back all at once by write.
 * Per-camera entries use a key prefix with a camera index appended. Registration data is encrypted
 * through Cryptor with a generated key and IV. getReadingRequest turns the snapshot into a
 * ReadingRequest. Writes use apply(), which commits in memory at once and saves to disk in the
 * background.
 */
package com.alteno.gammapix;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static androidx.preference.PreferenceManager.getDefaultSharedPreferences;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.alteno.AppConfig;
import com.alteno.gammapix.camera.CameraHardwareInfo;
import com.alteno.gammapix.camera.CameraManager;
import com.alteno.gammapix.camera.CameraSettingsInfo;
import com.alteno.gammapix.reading.ReadingRequest;
import com.alteno.magnesium.ReadingType;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Represents the current GammaPix Settings Model_Values. Storing and retrieving are encapsulated
 * within this class.
 */
public class Settings {
    /**
     * Each key pairs with a default constant of the same stem, spelled either DEFAULT or DEFUALT.
     * Most getters pass that constant to SharedPreferences, so an absent entry reads back as it.
     * Renaming a key string orphans any value already stored under the old name.
     */
    public static final String KEY_HAS_ACCEPTED_EULA_PREF = "pref_accepted_eula";
    public static final String KEY_PREF_APP_REGISTERED_KEY = "pref_app_registered_key";
    public static final String KEY_PREF_GROUP_ID = "pref_group_id";
    public static final String KEY_PREF_UPLOAD_URL = "pref_upload_url";
    public static final String KEY_PREF_DEVICE_NAME = "pref_device_name";
    public static final String KEY_SHARE_DATA_ADVANCED_PREF = "pref_share_data_advanced";
    public static final String KEY_PREF_APP_KEY = "pref_app_key";
    public static final boolean PREF_HAS_ACCEPTED_EULA_DEFUALT = false;
    public static final boolean PREF_APP_REGISTERED_KEY_DEFUALT = false;
    public static final boolean PREF_SHOW_PRIVACY_SETTINGS_DEFUALT = true;
    public static final int PREF_LICENSE_HASH_DEFAULT = 0;
    public static final long PREF_LICENSE_EXPIRY_DEFAULT = 0;
    /**
     * Built from Resolution.toString, so the stored default follows whatever format that method
     * produces for 640 by 480.
     */
    public static final String PREF_CAMERA_RESOLUTION_DEFAULT = new Resolution(640, 480).toString();
    public static final int PREF_CAMERA_QUALITY_DEFAULT = 0;
    public static final int PREF_BEST_CAMERA_QUALITY_DEFAULT = 0;
    /**
     * Camera ids are stored as strings and later passed to Integer.parseInt, so any value written
     * under a camera-id key must be plain decimal digits.
     */
    public static final String PREF_BEST_CAMERA_DEFAULT = "0";
    public static final boolean PREF_AUTOMATIC_MONITORING_DEFAULT = true;
    public static final String PREF_CAMERA_DEFAULT = "0";
    public static final int PREF_SINGLE_STAGE_SECS_DEFAULT = 90;
    public static final boolean PREF_SINGLE_STAGE_ENABLED_DEFAULT = false;
    public static final boolean PREF_VIEW_TEST_SETTINGS_DEFAULT = false;
    /**
     * A null default makes getRadiationUnits fall back to the unit chosen for the device locale.
     */
    public static final String PREF_RADIATION_UNITS_DEFAULT = null;
    /**
     * These numeric defaults are kept as strings because their keys are read with getString.
     * Reading them with getInt would throw ClassCastException.
     */
    public static final String PREF_BACKGROUND_LENGTH_DEFAULT = Integer.toString(1);
    public static final String PREF_SINGLE_STAGE_DURATION_DEFAULT = Integer.toString(60);
    public static final String PREF_RAPIDFIRE_DURATION_DEFAULT = Integer.toString(10);
    /**
     * ShareMode.ALWAYS is 2, so the default read by getSharingDataAdvancedMode is the string "2".
     */
    public static final String PREF_SHARE_DATA_ADVANCED_DEFAULT = Integer.toString(ShareMode.ALWAYS);
    public static final String PREF_MAP_LIMIT_DEFAULT = Integer.toString(1000);
    public static final String KEY_SHOW_EULA_PREF = "pref_show_eula";
    public static final String KEY_SHOW_PRIVACY_SETTINGS_PREF = "pref_show_privacy_settings";
    /**
     * Read from AppConfig during class initialisation, so AppConfig.get() must already work the
     * first time Settings is touched.
     */
    public static final boolean PREF_SHOW_EULA_DEFUALT = AppConfig.get().SHOW_EULA;
    public static final String PREF_GROUP_ID_DEFUALT = AppConfig.get().GROUP_ID;
    public static final String PREF_UPLOAD_URL_DEFAULT = AppConfig.get().DEFAULT_UPLOAD_URL;
    public static final String PREF_DEVICE_NAME_DEFUALT = null;
    /**
     * The empty string doubles as the "not yet created" marker for the IV, the key parts, the app
     * key and the network license. Their getters test isEmpty() on it.
     */
    public static final String PREF_APP_KEY_DEFUALT = "";
    public static final String KEY_PREF_NETWORK_LICENSE = "pref_network_license";
    public static final String PREF_AUGMENT_BACKGROUND_LIMIT_DEFAULT = "N/A";
    /**
     * Long.MAX_VALUE stands for no augment-background countdown in progress. clearRadonReadingData
     * restores it.
     */
    public static final long PREF_AUGMENT_BACKGROUND_TIME_REMAINING_DEFAULT = Long.MAX_VALUE;
    public static final String PREF_CONSENT_UUID_DEFAULT = "";
    public static final int PREF_VERSION_DEFAULT = 0;
    public static final String PREF_RADON_METADATA_DEFAULT = null;
    /**
     * getCountdownSec uses the stored value or 10 normally. In cargo or radon builds it returns
     * PREF_COUNTDOWN_DEFAULT_CARGO instead and ignores what is stored.
     */
    public static final int PREF_COUNTDOWN_DEFAULT = 10;
    public static final int PREF_COUNTDOWN_DEFAULT_CARGO = 1;
    public static final int PREF_CARGO_INSPECTION_STAGE_DURATION_DEFAULT = 15;
    public static final int PREF_CONTINUOUS_STAGE_DURATION_DEFAULT = 180;
    public static final int PREF_NUMBER_OF_REALTIME_MEASUREMENTS_DEFAULT = 20;
    public static final int PREF_AUTOMATIC_MONITORING_INTERVAL_INDEX_DEFAULT = 3;
    public static final boolean PREF_REMOTE_CONTROL_DEFAULT = true;
    public static final int PREF_REPEAT_MULTIPLIER_DEFAULT = 1;
    public static final boolean PREF_SOUND_NOTIFICATION_DEFAULT = true;
    public static final boolean PREF_GET_NOTIFICATIONS_DEFAULT = true;
    public static final boolean PREF_VIBRATE_NOTIFICATION_DEFAULT = true;
    public static final boolean PREF_USE_LOCATION_DEFAULT = true;
    public static final boolean PREF_SHARE_DATA_DEFAULT = true;
    /**
     * Keys ending in an underscore are prefixes completed with a camera index, for example
     * KEY_CAMERA_BACKGROUND_PREF + 1 gives "pref_camera_background_1".
     */
    public static final String KEY_CAMERA_BACKGROUND_PREF = "pref_camera_background_";
    public static final String KEY_CAMERA_IS_FRONT_FACING_PREF = "pref_camera_is_front_facing_";
    public static final String KEY_CAMERA_HAS_CALIBRATION_PREF = "pref_camera_has_calibration_";
    public static final String KEY_CAMERA_CALIBRATED_PREF = "pref_camera_calibrated_";
    public static final String KEY_CAMERA_RESOLUTION_PREF = "pref_camera_dimensions_";
    public static final String KEY_CONSENT_UUID = "pref_consent_uuid";
    public static final String KEY_SHOW_ONBOARDING_PREF = "pref_show_onboarding";
    public static final boolean PREF_CAMERA_BACKGROUND_DEFAULT = false;
    public static final boolean PREF_CAMERA_HAS_CALIBRATION_DEFAULT = true;
    /**
     * -1 means no calibration update is recorded for that camera. Only statuses 2 and 4 count as
     * updated in isCalibrationUpdated and setCalibrationUpdated.
     */
    public static final int PREF_CAMERA_CALIBRATION_UPDATED_DEFAULT = -1;
    public static final boolean PREF_CAMERA_CALIBRATED_DEFAULT = false;
    public static final long PREF_CAMERA_BACKGROUND_REFERENCE_DEFAULT = 0;
    public static final boolean PREF_CAMERA_IS_FRONT_FACING_DEFAULT = false;
    public static final String KEY_BUG_REPORTING_DISABLED = "pref_bug_reporting_disabled";
    public static final boolean PREF_BUG_REPORTING_DISABLED_DEFAULT = false;
    public static final String KEY_USE_PERSONALIZED_ADS = "pref_personalized_ads";
    public static final boolean PREF_USE_PERSONALIZED_ADS_DEFAULT = true;
    /**
     * The index is appended with no separator, so camera 0 uses
     * "pref_camera_calibration_updated0".
     */
    public static final String KEY_CAMERA_CALIBRATION_UPDATED_PREF = "pref_camera_calibration_updated";
    public static final String KEY_AUTOMATIC_MONITORING_PREF = "pref_automatic_monitoring";
    public static final String KEY_AUTOMATIC_MONITORING_INTERVAL_PREF = "pref_automatic_monitoring_interval";
    public static final String KEY_REMOTE_CONTROL = "pref_remote_control";
    public static final String KEY_LICENSE_HASH_PREF = "pref_license_hash";
    public static final String KEY_GET_NOTIFICATIONS_PREF = "pref_get_notifications";
    public static final String KEY_LICENSE_EXPIRY_PREF = "pref_license_expiry";
    public static final String KEY_COUNTDOWN_PREF = "pref_countdown_secs";
    public static final String KEY_REPEAT_MULTIPLIER_PREF = "pref_repeat_multiplier";
    public static final String KEY_BEST_CAMERA = "pref_best_camera";
    public static final String KEY_CAMERA_ID_PREF = "pref_camera_id";
    public static final String KEY_RADIATION_UNITS_PREF = "pref_radiation_units";
    public static final String KEY_SHARE_DATA_PREF = "pref_share_data";
    public static final String KEY_MAP_LIMIT_PREF = "pref_map_limit";
    public static final String KEY_USE_LOCATION_PREF = "pref_use_location";
    public static final String KEY_SOUND_NOTIFICATION_PREF = "pref_sound_notification";
    public static final String KEY_VIBRATE_NOTIFICATION_PREF = "pref_vibrate_notification";
    public static final String KEY_NUMBER_OF_REALTIME_MEASUREMENTS_PREF = "pref_number_of_realtime_measurements";
    public static final String KEY_USE_LONG_THIRD_STAGE_PREF = "pref_use_long_third_stage";
    public static final String KEY_EXTENDED_WAKE_TAKE_PREF = "pref_wake_take_extended";
    public static final String KEY_SINGLE_STAGE_SECS_PREF = "pref_single_stage_secs";
    /**
     * Also used as a prefix by setCameraQuality and getCameraQuality. The camera id is appended
     * directly, giving "pref_camera_quality0" for camera 0.
     */
    public static final String KEY_CAMERA_QUALITY_PREF = "pref_camera_quality";
    public static final String KEY_SINGLE_STAGE_DURATION_PREF = "pref_single_stage_duration";
    public static final String KEY_SHOW_TEST_SETTINGS = "pref_show_test_settings";
    public static final String KEY_PREF_CANCEL_READING = "pref_cancel_reading";
    public static final String KEY_AUGMENT_BACKGROUND_LIMIT = "pref_augment_background_limit_string";
    public static final String KEY_SUFF_RADON_BACKGROUND = "pref_suff_radon_background";
    public static final String KEY_AUGMENT_BACKGROUND_TIME_REMAINING = "pref_augment_background_time_remaining";
    public static final String KEY_RUNNING_REALTIME_READING_TIME = "pref_running_realtime_reading_time";
    /**
     * A per-camera prefix read by getBackgroundReference. It is only consulted when that camera's
     * background flag is set.
     */
    public static final String KEY_CAMERA_BACKGROUND_REF = "pref_camera_background_reference_";
    public static final String KEY_SHOWN_RADON_BACKGROUND_ALERT = "pref_shown_radon_background_alert";
    public static final String KEY_PREF_RADON_MODE = "pref_radon_mode";
    public static final String KEY_PREF_RADON_METADATA = "pref_radon_metadata";
    public static final String KEY_PREF_VERSION = "pref_version";
    public static final String KEY_PREF_BACKGROUND_LENGTH = "pref_background_length";
    public static final String KEY_PREF_RAPIDFIRE_DURATION = "pref_rapidfire_duration";
    public static final long PREF_RUNNING_REALTIME_READING_TIME_DEFAULT = 0;
    public static final boolean PREF_SHOWN_RADON_BACKGROUND_ALERT_DEFAULT = false;
    public static final boolean PREF_SUFF_RADON_BACKGROUND_DEFAULT = false;
    public static final boolean PREF_RADON_MODE_DEFAULT = false;
    public static final boolean PREF_WAKE_TAKE_EXTENDED_DEFAULT = false;
    public static final boolean PREF_CANCEL_READING_DEFAULT = false;
    public static final boolean PREF_USE_LONG_THIRD_STAGE_DEFAULT = false;
    public static final boolean PREF_SHOW_ONBOARDING_DEFAULT = true;
    public static final String KEY_PREF_CARGO_INSPECTION_METADATA = "pref_enable_cargo_inspection_metadata";
    public static final String KEY_PREF_ENABLE_KIOSK_MODE = "pref_enable_kiosk_mode";
    public static final String KEY_PREF_ENABLE_SINGLE_STAGE = "pref_enable_single_stage";
    public static final String KEY_PREF_CLEAR_RECORDS = "pref_clear_records";
    public static final String KEY_PREF_SHOW_CARGO_INSPECTION_RECORDS = "pref_show_cargo_records";
    public static final String KEY_PREF_SHOW_CONTINUOUS_RECORDS = "pref_show_continuous_records";
    public static final String KEY_PREF_CARGO_INSPECTION_DURATION = "pref_cargo_duration";
    public static final String KEY_PREF_CONTINUOUS_DURATION = "pref_stage_duration_continuous";
    public static final String KEY_PREF_NUMBER_OF_CARGO_INSPECTION_MEASUREMENTS = "pref_number_of_cargo_measurements";
    public static final String KEY_PREF_NUMBER_OF_CONTINUOUS_MEASUREMENTS = "pref_number_of_continuous_measurements";
    public static final String KEY_PREF_DEVICE_DEACTIVATED = "pref_device_deactivated";
    public static final String KEY_PREF_INTEGRATION_TIME = "pref_integration_time";
    /**
     * The Base64 text of the IV returned by getInitializationVector. It is created on first use.
     */
    public static final String KEY_PREF_INITIALIZATION_VECTOR = "pref_iv";
    /**
     * A prefix completed with 0 or 1. The two entries hold the parts that getCryptorKey recombines
     * into the key.
     */
    public static final String KEY_PREF_CRYPTOR_KEY = "pref_k";
    /**
     * Passed to both Cryptor.encrypt in registerApp and Cryptor.decrypt in getAppKey. The two
     * calls must use the same value or the stored app key will not decode.
     */
    private static final int SALT = 720;
    /**
     * Holds one entry per camera index, filled by loadSettings only when the camera feature is on
     * and CAMERA permission is granted. Otherwise it stays empty, and getNumberOfCameras returns
     * 0.
     */
    private final ArrayList<CameraSettingsInfo> mCameraSettingsInfoList = new ArrayList<>();
    /**
     * Starts at 0, parsed from the "0" default, and stays 0 when loadSettings skips the camera
     * block.
     */
    private int mCameraId = Integer.parseInt(PREF_CAMERA_DEFAULT);
    private int mCountdownSec = PREF_COUNTDOWN_DEFAULT;
    private int mNumberOfRapidFireStages = PREF_NUMBER_OF_REALTIME_MEASUREMENTS_DEFAULT;
    private boolean mAutomaticMonitoringEnabled = true;
    private boolean mUsingLocation = true;
    private boolean mSharingData = true;
    private boolean mUsingSoundNotification = true;
    private boolean mUsingVibrateNotification = true;
    private int mRepeatMultiplier = 1;
    private int mLicenseFileHashCode;
    private long mLicenseExpiry;
    private int mSingleStageSecs;
    private boolean mUsingLongThirdStage;
    private boolean mShowingEula;
    private int mVersion;
    /**
     * Final and set to false in the constructor, so it holds false for every instance.
     */
    private final boolean mTestSettingsEnabled;
    private boolean mRadonModeEnabled;
    /**
     * Shared by every randomString call. SecureRandom is used so the generated key characters are
     * not predictable from earlier output.
     */
    private final static SecureRandom rnd = new SecureRandom();
    /**
     * The 62 characters randomString draws from: ten digits, then upper-case and lower-case
     * letters.
     */
    private final static String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * Private, so instances come from loadSettings. It sets the fields that have no initializer,
     * and loadSettings then overwrites most of them from storage.
     */
    private Settings() {
        mTestSettingsEnabled = false;
        mRadonModeEnabled = false;
        mLicenseFileHashCode = 0;
        mLicenseExpiry = 0;
        mSingleStageSecs = 90;
        mUsingLongThirdStage = false;
        mShowingEula = PREF_SHOW_EULA_DEFUALT;
        mVersion = 0;
    }

    /**
     * Resets the three radon reading values in one editor so a single apply() commits them
     * together. The background limit goes back to "N/A" and the time remaining to Long.MAX_VALUE.
     */
    public static void clearRadonReadingData(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(Settings.KEY_AUGMENT_BACKGROUND_TIME_REMAINING, Settings.PREF_AUGMENT_BACKGROUND_TIME_REMAINING_DEFAULT);
        editor.putString(Settings.KEY_AUGMENT_BACKGROUND_LIMIT, Settings.PREF_AUGMENT_BACKGROUND_LIMIT_DEFAULT);
        editor.putLong(Settings.KEY_RUNNING_REALTIME_READING_TIME, Settings.PREF_RUNNING_REALTIME_READING_TIME_DEFAULT);
        editor.apply();
    }

    /**
     * Returns Long.MAX_VALUE when nothing has been stored or after clearRadonReadingData.
     */
    public static long getAugmentBackgroundTimeRemaining(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getLong(Settings.KEY_AUGMENT_BACKGROUND_TIME_REMAINING, Settings.PREF_AUGMENT_BACKGROUND_TIME_REMAINING_DEFAULT);
    }

    public static void setAugmentBackgroundTimeRemaining(final Context context, long timeRemainingMs) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(Settings.KEY_AUGMENT_BACKGROUND_TIME_REMAINING, timeRemainingMs);
        editor.apply();
    }

    /**
     * A persisted flag, so a reading can be cancelled from any component that reads this key.
     */
    public static boolean getCancelReading(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(Settings.KEY_PREF_CANCEL_READING, Settings.PREF_CANCEL_READING_DEFAULT);
    }

    public static void setCancelReading(final Context context, boolean cancel) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Settings.KEY_PREF_CANCEL_READING, cancel);
        editor.apply();
    }

    public static String getAugmentBackgroundLimit(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getString(Settings.KEY_AUGMENT_BACKGROUND_LIMIT, Settings.PREF_AUGMENT_BACKGROUND_LIMIT_DEFAULT);
    }

    public static void setAugmentBackgroundLimit(final Context context, final String limit) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Settings.KEY_AUGMENT_BACKGROUND_LIMIT, limit);
        editor.apply();
    }

    public static boolean getSuffRadonBackground(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(Settings.KEY_SUFF_RADON_BACKGROUND, Settings.PREF_SUFF_RADON_BACKGROUND_DEFAULT);
    }

    public static void setSuffRadonBackground(final Context context, boolean isSuff) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Settings.KEY_SUFF_RADON_BACKGROUND, isSuff);
        editor.apply();
    }

    /**
     * Reads the value saved by setRunningRealtimeReadingTime. It is 0 by default and after
     * clearRadonReadingData.
     */
    public static long getRunningRealTimeReadingTime(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getLong(Settings.KEY_RUNNING_REALTIME_READING_TIME, Settings.PREF_RUNNING_REALTIME_READING_TIME_DEFAULT);
    }

    public static void setRunningRealtimeReadingTime(Context context, long timeRemaining) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);

        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(Settings.KEY_RUNNING_REALTIME_READING_TIME, timeRemaining);
        editor.apply();
    }

    public static boolean getShownRadonBackgroundAlert(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(Settings.KEY_SHOWN_RADON_BACKGROUND_ALERT, Settings.PREF_SHOWN_RADON_BACKGROUND_ALERT_DEFAULT);
    }

    public static void setShownRadonBackgroundAlert(Context context, boolean shown) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);

        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Settings.KEY_SHOWN_RADON_BACKGROUND_ALERT, shown);
        editor.apply();
    }

    /**
     * The id string is appended to the key prefix. Passing "1" here and 1 to getCameraQuality
     * therefore builds the same key.
     */
    public static void setCameraQuality(final Context context, String id, int quality) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(Settings.KEY_CAMERA_QUALITY_PREF + id, quality);
        editor.apply();
    }

    /**
     * Returns 0 for a camera with no stored quality.
     */
    public static int getCameraQuality(final Context context, int cameraId) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getInt(Settings.KEY_CAMERA_QUALITY_PREF + cameraId, Settings.PREF_CAMERA_QUALITY_DEFAULT);
    }

    /**
     * Utilities.getBestCamera picks the id. Storing it under KEY_CAMERA_ID_PREF makes it the
     * current camera for every per-camera lookup that follows.
     */
    public static void setCurrentCamToBestCam(final Context context) {
        final String bestCamId = Utilities.getBestCamera(context);

        setCurrentCameraPreference(context, bestCamId);
    }

    /**
     * Resolves the current camera from KEY_CAMERA_ID_PREF and looks up its reference. For example,
     * camera "1" with no background flag returns 0, and with the flag set it returns
     * pref_camera_background_reference_1, or 0 if that is absent.
     */
    public static long getBackgroundReference(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final String cameraIdString = sharedPref.getString(Settings.KEY_CAMERA_ID_PREF, Settings.PREF_CAMERA_DEFAULT);
        // Throws NumberFormatException if the stored camera id is not a decimal integer.
        final int currentCameraSelection = Integer.parseInt(cameraIdString);

        // not background existing - no reference
        if (!hasBackground(context, currentCameraSelection)) return 0;

        return sharedPref.getLong(Settings.KEY_CAMERA_BACKGROUND_REF + currentCameraSelection, Settings.PREF_CAMERA_BACKGROUND_REFERENCE_DEFAULT);
    }

    /**
     * Pair with unregisterListener using the same listener instance. Both resolve the same default
     * SharedPreferences.
     */
    public static void registerListener(final Context context, final SharedPreferences.OnSharedPreferenceChangeListener prefListener) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        sharedPref.registerOnSharedPreferenceChangeListener(prefListener);
    }

    public static void unregisterListener(final Context context, final SharedPreferences.OnSharedPreferenceChangeListener prefListener) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        sharedPref.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * Defaults to "0". getCurrentCameraPreference reads the same key but defaults to "-1", which
     * lets callers tell that no camera has been chosen.
     */
    public static String getCameraId(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getString(Settings.KEY_CAMERA_ID_PREF, Settings.PREF_CAMERA_DEFAULT);
    }

    /**
     * Returns true when the build has no camera feature, so background checks never block such
     * builds.
     */
    public static boolean hasBackground(final Context context, final int ccmeraId) {
        if (!AppConfig.get().CAMERA) return true;
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean((Settings.KEY_CAMERA_BACKGROUND_PREF + ccmeraId), Settings.PREF_CAMERA_BACKGROUND_DEFAULT);
    }

    /**
     * Returns the stored integration start time, but never earlier than 24 hours ago. With now at
     * 100,000,000 ms the floor is 13,600,000. A stored 10,000,000 gives 13,600,000, a stored
     * 50,000,000 is returned as is, and no stored value returns the floor.
     */
    public static long getIntegrationTime_mSec(final Context context) {
        long DEFAULT_INTEGRATION_TIME_MSEC = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);

        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final long lastIntegrationTimeMsec = sharedPref.getLong(Settings.KEY_PREF_INTEGRATION_TIME, DEFAULT_INTEGRATION_TIME_MSEC);
        // A negative difference means the stored time is more than a day old. The same happens
        // when no time is stored, in which case the difference is exactly 0.
        long diffMsec = lastIntegrationTimeMsec - DEFAULT_INTEGRATION_TIME_MSEC;
        if (diffMsec < 0) {
            return DEFAULT_INTEGRATION_TIME_MSEC;
        } else
            return lastIntegrationTimeMsec;
    }

    /**
     * Stores the current time, so getIntegrationTime_mSec returns it until it ages past one day.
     */
    public static void resetIntegrationTime(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(Settings.KEY_PREF_INTEGRATION_TIME, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Writes the flag for whichever camera KEY_CAMERA_ID_PREF currently names. Switching cameras
     * first changes which flag is set.
     */
    public static void setCalibrated(final Context context, boolean isCalibrated) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final String cameraIdString = sharedPref.getString(KEY_CAMERA_ID_PREF, Settings.PREF_CAMERA_DEFAULT);
        final int currentCameraSelection = Integer.parseInt(cameraIdString);

        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Settings.KEY_CAMERA_CALIBRATED_PREF + currentCameraSelection, isCalibrated);
        editor.apply();
    }

    /**
     * Reads the flag for the current camera. It is false for a camera never marked.
     */
    public static boolean isCalibrated(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final String cameraIdString = sharedPref.getString(KEY_CAMERA_ID_PREF, Settings.PREF_CAMERA_DEFAULT);
        final int currentCameraSelection = Integer.parseInt(cameraIdString);

        return sharedPref.getBoolean(Settings.KEY_CAMERA_CALIBRATED_PREF + currentCameraSelection, Settings.PREF_CAMERA_CALIBRATED_DEFAULT);
    }

    /**
     * Falls back to AppConfig's SHOW_EULA until disableEula or write stores a value.
     */
    public static boolean showEula(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(KEY_SHOW_EULA_PREF, PREF_SHOW_EULA_DEFUALT);
    }

    public static boolean hasAcceptedEula(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(KEY_HAS_ACCEPTED_EULA_PREF, PREF_HAS_ACCEPTED_EULA_DEFUALT);
    }

    public static void setHasAcceptedEula(final Context context, boolean hasAccepted) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(KEY_HAS_ACCEPTED_EULA_PREF, hasAccepted);
        editor.apply();
    }

    public static boolean showOnboarding(Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(KEY_SHOW_ONBOARDING_PREF, PREF_SHOW_ONBOARDING_DEFAULT);
    }

    public static void setShowOnboarding(Context context, boolean showOnboarding) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(KEY_SHOW_ONBOARDING_PREF, showOnboarding);
        editor.apply();
    }

    /**
     * Returns true until disableInitialPrivacySettings stores false.
     */
    public static boolean showPrivacySettings(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(KEY_SHOW_PRIVACY_SETTINGS_PREF, PREF_SHOW_PRIVACY_SETTINGS_DEFUALT);
    }

    public static int getLicenseHash(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getInt(KEY_LICENSE_HASH_PREF, PREF_LICENSE_HASH_DEFAULT);
    }

    // Created once and stored Base64-encoded; later calls return the stored value.
    public static byte[] getInitializationVector(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        String result = sharedPref.getString(KEY_PREF_INITIALIZATION_VECTOR, PREF_APP_KEY_DEFUALT);
        // An empty value means no IV has been created yet. The first call makes and stores one,
        // and later calls decode that stored value.
        if (result.isEmpty()) {
            final SecureRandom random = new SecureRandom();
            final int IV_LENGTH_BYTES = 16;
            byte bytes[] = new byte[IV_LENGTH_BYTES];
            random.nextBytes(bytes);
            // Encodes with default Base64 flags. The decode below uses the same flags, so the 16
            // bytes round-trip.
            String encodedResult = new String(Base64.encode(bytes, 0));
            final SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(KEY_PREF_INITIALIZATION_VECTOR, encodedResult);
            editor.apply();

            // Uses the freshly encoded value rather than re-reading storage, so the result does
            // not wait for apply() to reach disk.
            result = encodedResult;
        }
        byte[] iv = Base64.decode(result.getBytes(), 0);
        return iv;
    }

    /**
     * Reads two stored key parts. If part 0 is empty, it creates a 32-character random key, splits
     * it with Cryptor.generateKeyXorParts and stores both parts. The two parts are then passed to
     * Cryptor.recombineXorValues, whose result is returned.
     */
    public static String getCryptorKey(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        String[] xorKeys = new String[2];

        for (int i = 0; i < 2; ++i) {
            xorKeys[i] = sharedPref.getString(KEY_PREF_CRYPTOR_KEY + i, PREF_APP_KEY_DEFUALT);
        }

        // Only part 0 is tested. A stored part 0 with an absent part 1 reaches recombineXorValues
        // with an empty second part.
        if (xorKeys[0].isEmpty()) {
            final SecureRandom random = new SecureRandom();
            final int KEY_LENGTH_BYTES = 16;
            byte bytes[] = new byte[KEY_LENGTH_BYTES];
            random.nextBytes(bytes);

            final int KEY_LENGTH_CHARACTERS = 32;
            // Draws 32 characters from AB, so the key is alphanumeric text.
            String key = randomString(KEY_LENGTH_CHARACTERS);

            xorKeys = Cryptor.generateKeyXorParts(key);

            final SharedPreferences.Editor editor = sharedPref.edit();
            for (int i = 0; i < 2; ++i) {
                // The parts go under "pref_k0" and "pref_k1", matching the loop that reads them
                // above.
                editor.putString(KEY_PREF_CRYPTOR_KEY + i, xorKeys[i]);
            }
            editor.apply();

        }

        String result = Cryptor.recombineXorValues(xorKeys);
        return result;
    }

    public static String getCurrentCameraPreference(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getString(Settings.KEY_CAMERA_ID_PREF, "-1");
    }

    public static void setCurrentCameraPreference(final Context context, String bestCamId) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Settings.KEY_CAMERA_ID_PREF, bestCamId);
        editor.apply();
    }

    /**
     * Each character is picked with rnd.nextInt(62) from AB, so every position is uniform over the
     * 62 characters. A len of 0 gives an empty string.
     */
    private static String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    /**
     * Returns -1, the same value as "no update recorded", when the build has no camera feature.
     */
    public static int getCalibrationWasUpdatedStatus(final Context context, int cameraId) {
        if (!AppConfig.get().CAMERA) return -1;
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getInt(Settings.KEY_CAMERA_CALIBRATION_UPDATED_PREF + cameraId, PREF_CAMERA_CALIBRATION_UPDATED_DEFAULT);
    }

    /**
     * Scans camera indices 0 to count-1 and returns true at the first status of 2 or 4. It returns
     * false for a null context or a build without cameras.
     */
    public static boolean isCalibrationUpdated(final Context context) {
        if (!AppConfig.get().CAMERA) return false;
        if (context == null) return false;

        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);

        int cameraCount = CameraManager.getNumberOfCameras();
        int statusUpdated = -1;
        for (int cameraIndex = 0; cameraIndex < cameraCount; ++cameraIndex) {
            statusUpdated = sharedPref.getInt(Settings.KEY_CAMERA_CALIBRATION_UPDATED_PREF + cameraIndex, PREF_CAMERA_CALIBRATION_UPDATED_DEFAULT);
            if (statusUpdated == 2 || statusUpdated == 4) {
                return true;
            }
        }


        return false;
    }

    /**
     * Returns null rather than an empty list when the build has no camera feature, so callers must
     * check for it. Otherwise it adds one result per camera index, with its stored status,
     * defaulting to -1.
     */
    public static ArrayList<LicenseUpdateResult> getLicenseUpdateResults(final Context context) {
        final ArrayList<LicenseUpdateResult> results = new ArrayList<>();

        if (!AppConfig.get().CAMERA) return null;

        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);

        int cameraCount = CameraManager.getNumberOfCameras();
        int statusUpdated = -1;
        CameraHardwareInfo camHwInfo = null;
        boolean isFrontFacing = false;
        CameraHardwareInfo[] camHwInfos = CameraManager.getCameraHardwareInfo(context);

        for (int cameraIndex = 0; cameraIndex < cameraCount; ++cameraIndex) {
            isFrontFacing = PREF_CAMERA_IS_FRONT_FACING_DEFAULT;
            // Front-facing stays false when hardware info is missing, shorter than the camera
            // count, or null for that index.
            if (camHwInfos != null && camHwInfos.length > cameraIndex) {
                camHwInfo = camHwInfos[cameraIndex];
                if (camHwInfo != null) isFrontFacing = camHwInfo.isFrontFacing();
            }
            statusUpdated = sharedPref.getInt(Settings.KEY_CAMERA_CALIBRATION_UPDATED_PREF + cameraIndex, PREF_CAMERA_CALIBRATION_UPDATED_DEFAULT);
            results.add(new LicenseUpdateResult(Integer.toString(cameraIndex), statusUpdated, isFrontFacing));
        }

        return results;
    }

    /**
     * Stores only results whose status is 2 or 4, keyed by each result's id. Other statuses are
     * skipped, so an earlier stored value for that camera remains.
     */
    public static void setCalibrationUpdated(final Context context, ArrayList<LicenseUpdateResult> updates) {
        if (!AppConfig.get().CAMERA) return;

        for (LicenseUpdateResult licenseUpdateResult : updates) {

            if (licenseUpdateResult.getStatus() == 2 || licenseUpdateResult.getStatus() == 4) {
                final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
                final SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(Settings.KEY_CAMERA_CALIBRATION_UPDATED_PREF + licenseUpdateResult.getId(), licenseUpdateResult.getStatus());
                editor.apply();
            }
        }
    }

    /**
     * Resets every camera index below CameraManager's count back to -1, the "no update" value.
     */
    public static void clearCalibrationUpdated(final Context context) {
        if (!AppConfig.get().CAMERA) return;
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();

        int cameraCount = CameraManager.getNumberOfCameras();
        for (int cameraIndex = 0; cameraIndex < cameraCount; ++cameraIndex) {
            editor.putInt(Settings.KEY_CAMERA_CALIBRATION_UPDATED_PREF + cameraIndex, PREF_CAMERA_CALIBRATION_UPDATED_DEFAULT);
            editor.apply();
        }
        editor.apply();
    }

    /**
     * Returns false whenever WAKE_AND_TAKE is off, whatever is stored. Otherwise it defaults to
     * true.
     */
    public static boolean isAutomaticMonitoringEnabled(final Context context) {
        if (!AppConfig.get().WAKE_AND_TAKE) return false;
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(Settings.KEY_AUTOMATIC_MONITORING_PREF, Settings.PREF_AUTOMATIC_MONITORING_DEFAULT);
    }

    /**
     * The stored flag means disabled, so the result is inverted. An absent key reads false, which
     * gives enabled.
     */
    public static boolean isBugReportingEnabled(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return !sharedPref.getBoolean(Settings.KEY_BUG_REPORTING_DISABLED, Settings.PREF_BUG_REPORTING_DISABLED_DEFAULT);
    }

    public static String getConsentUid(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getString(KEY_CONSENT_UUID, PREF_CONSENT_UUID_DEFAULT);
    }

    /**
     * Each call stores a new random UUID, replacing any earlier one that getConsentUid returned.
     */
    public static void generateConsentUid(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(KEY_CONSENT_UUID, UUID.randomUUID().toString());
        editor.apply();
    }

    /**
     * Used to set bug reporting. Note that crash reporting now has a default value
     * of on, where upon the user can turn it off with this function.
     *
     * @param context
     * @param use
     */
    public static void setBugReporting(final Context context, boolean use) {
        Utilities.LogDetailed("Settings", "setBugReporting", use ? "TRUE" : "FALSE");
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        // Stored inverted to match isBugReportingEnabled: passing true writes disabled = false.
        editor.putBoolean(Settings.KEY_BUG_REPORTING_DISABLED, !use);
        editor.apply();
    }

    public static boolean isUsingPersonalizedAds(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(Settings.KEY_USE_PERSONALIZED_ADS, Settings.PREF_USE_PERSONALIZED_ADS_DEFAULT);
    }

    public static void setUsingPersonalizedAds(final Context context, boolean use) {
        Utilities.LogDetailed("Settings", "setUsingPersonalizedAds", use ? "TRUE" : "FALSE");
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Settings.KEY_USE_PERSONALIZED_ADS, use);
        editor.apply();
    }

    /**
     * Returns false whenever the build lacks REMOTE_CONTROL. Otherwise it defaults to true.
     */
    public static boolean isRemoteControlEnabled(final Context context) {
        if (!AppConfig.get().REMOTE_CONTROL) return false;
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(Settings.KEY_REMOTE_CONTROL, Settings.PREF_REMOTE_CONTROL_DEFAULT);
    }

    /**
     * Returns AppConfig's default interval when interval selection is off. Otherwise it parses the
     * stored string. For example, "30" gives 30, while "abc" is reported through
     * AutomaticErrorReporting and gives the default.
     */
    public static int getAutomaticMonitoringDurationMin(final Context context) {
        if (!AppConfig.get().WAKE_AND_TAKE_INTERVAL)
            return AppConfig.get().WAKE_AND_TAKE_DEFAULT_INTERVAL;
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        String retrievedValue = sharedPref.getString(Settings.KEY_AUTOMATIC_MONITORING_INTERVAL_PREF, Integer.toString(AppConfig.get().WAKE_AND_TAKE_DEFAULT_INTERVAL));
        Utilities.Log("Default: " + AppConfig.get().WAKE_AND_TAKE_DEFAULT_INTERVAL + " Get: " + retrievedValue);
        int result = AppConfig.get().WAKE_AND_TAKE_DEFAULT_INTERVAL;
        try {
            final int preferenceValue = Integer.parseInt(retrievedValue);
            result = preferenceValue;
        } catch (NumberFormatException nfe) {
            AutomaticErrorReporting.reportError(nfe);
        }
        return result;
    }

    public static void setAutomaticMonitoringDurationMin(final Context context, int monitoringDurationMin) {
        if (!AppConfig.get().WAKE_AND_TAKE_INTERVAL) return;
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        // Stored as a string because getAutomaticMonitoringDurationMin reads this key with
        // getString.
        editor.putString(Settings.KEY_AUTOMATIC_MONITORING_INTERVAL_PREF, Integer.toString(monitoringDurationMin));
        editor.apply();
    }

    public static void disableEula(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Settings.KEY_SHOW_EULA_PREF, false);
        editor.apply();
    }

    public static void disableInitialPrivacySettings(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Settings.KEY_SHOW_PRIVACY_SETTINGS_PREF, false);
        editor.apply();
    }

    /**
     * Cargo and radon builds always get 1 second here. Other builds get the stored value or 10.
     */
    public static int getCountdownSec(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return AppConfig.get().CARGO_MODE || AppConfig.get().RADON_MODE ? PREF_COUNTDOWN_DEFAULT_CARGO : sharedPref.getInt(Settings.KEY_COUNTDOWN_PREF, PREF_COUNTDOWN_DEFAULT);
    }

    /**
     * Loads a full snapshot, replaces the entry at camIndex with a copy carrying the new
     * resolution, and writes the whole snapshot back. camIndex must be below the loaded list size,
     * which is 0 without the camera feature or permission, or get throws
     * IndexOutOfBoundsException.
     */
    public static void updateResolution(final Context context, int camIndex, int width, int height) {
        Settings settings = loadSettings(context);
        CameraSettingsInfo settingsInfo = settings.mCameraSettingsInfoList.get(camIndex);
        settings.mCameraSettingsInfoList.set(camIndex, settingsInfo.CreateUpdatedCameraSettingsInfo(new Resolution(width, height)));
        settings.write(context);
    }

    /**
     * Builds an instance from storage. Camera entries and mCameraId are loaded only when the
     * camera feature is on and CAMERA permission is granted, and the other fields are read every
     * time. The result is a detached copy: changes need write() to persist.
     */
    public static Settings loadSettings(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final Settings settings = new Settings();

        if (AppConfig.get().CAMERA && (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PERMISSION_GRANTED)) {
            final int cameraCount = CameraManager.getNumberOfCameras();
            CameraSettingsInfo settingsInfo;
            for (int camIndex = 0; camIndex < cameraCount; ++camIndex) {
                settingsInfo = new CameraSettingsInfo(context, camIndex, sharedPref);
                settings.mCameraSettingsInfoList.add(settingsInfo);
            }
            settings.mCameraId = Integer.parseInt(sharedPref.getString(Settings.KEY_CAMERA_ID_PREF, Settings.PREF_CAMERA_DEFAULT));
        }
        settings.mVersion = sharedPref.getInt(Settings.KEY_PREF_VERSION, Settings.PREF_VERSION_DEFAULT);
        settings.mCountdownSec = sharedPref.getInt(Settings.KEY_COUNTDOWN_PREF, Settings.PREF_COUNTDOWN_DEFAULT);
        settings.mUsingLocation = sharedPref.getBoolean(Settings.KEY_USE_LOCATION_PREF, Settings.PREF_USE_LOCATION_DEFAULT);
        // The literal true matches PREF_SHARE_DATA_DEFAULT and isSharingData's fallback.
        settings.mSharingData = sharedPref.getBoolean(Settings.KEY_SHARE_DATA_PREF, true);
        settings.mNumberOfRapidFireStages = sharedPref.getInt(Settings.KEY_NUMBER_OF_REALTIME_MEASUREMENTS_PREF, Settings.PREF_NUMBER_OF_REALTIME_MEASUREMENTS_DEFAULT);
        settings.mRepeatMultiplier = sharedPref.getInt(Settings.KEY_REPEAT_MULTIPLIER_PREF, Settings.PREF_REPEAT_MULTIPLIER_DEFAULT);
        settings.mUsingSoundNotification = sharedPref.getBoolean(Settings.KEY_SOUND_NOTIFICATION_PREF, Settings.PREF_SOUND_NOTIFICATION_DEFAULT);
        settings.mUsingVibrateNotification = sharedPref.getBoolean(Settings.KEY_VIBRATE_NOTIFICATION_PREF, Settings.PREF_VIBRATE_NOTIFICATION_DEFAULT);
        settings.mRadonModeEnabled = sharedPref.getBoolean(Settings.KEY_PREF_RADON_MODE, Settings.PREF_RADON_MODE_DEFAULT);
        settings.mLicenseFileHashCode = sharedPref.getInt(Settings.KEY_LICENSE_HASH_PREF, Settings.PREF_LICENSE_HASH_DEFAULT);
        settings.mLicenseExpiry = sharedPref.getLong(Settings.KEY_LICENSE_EXPIRY_PREF, Settings.PREF_LICENSE_EXPIRY_DEFAULT);
        settings.mSingleStageSecs = sharedPref.getInt(Settings.KEY_SINGLE_STAGE_SECS_PREF, Settings.PREF_SINGLE_STAGE_SECS_DEFAULT);
        settings.mUsingLongThirdStage = sharedPref.getBoolean(Settings.KEY_USE_LONG_THIRD_STAGE_PREF, Settings.PREF_USE_LONG_THIRD_STAGE_DEFAULT);
        settings.mShowingEula = sharedPref.getBoolean(Settings.KEY_SHOW_EULA_PREF, Settings.PREF_SHOW_EULA_DEFUALT);
        settings.mAutomaticMonitoringEnabled = sharedPref.getBoolean(Settings.KEY_AUTOMATIC_MONITORING_PREF, Settings.PREF_AUTOMATIC_MONITORING_DEFAULT);
        return settings;
    }

    /**
     * Falls back to AppConfig's GROUP_ID until registerApp or setGroupId stores one.
     */
    public static String getGroupId(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        String retrievedValue = sharedPref.getString(Settings.KEY_PREF_GROUP_ID, PREF_GROUP_ID_DEFUALT);
        return retrievedValue;
    }

    public static void setGroupId(final Context context, String groupId) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Settings.KEY_PREF_GROUP_ID, groupId);
        editor.apply();
    }

    public static String getUploadUrl(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        String retrievedValue = sharedPref.getString(Settings.KEY_PREF_UPLOAD_URL, PREF_UPLOAD_URL_DEFAULT);
        return retrievedValue;
    }

    public static void setUploadUrl(final Context context, String uploadUrl) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Settings.KEY_PREF_UPLOAD_URL, uploadUrl);
        editor.apply();
    }

    public static String getDeviceName(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        String retrievedValue = sharedPref.getString(Settings.KEY_PREF_DEVICE_NAME, PREF_DEVICE_NAME_DEFUALT);
        return retrievedValue;
    }

    /**
     * Returns the stored value decrypted with Cryptor and SALT. An empty or absent value is
     * returned as "" without creating a Cryptor.
     */
    public static String getAppKey(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        String keyEncrypted = sharedPref.getString(Settings.KEY_PREF_APP_KEY, PREF_APP_KEY_DEFUALT);
        String key = keyEncrypted;
        if (!key.isEmpty()) {
            Cryptor c = new Cryptor(context, AppConfig.get().ENCRYPTION_STRATEGY);
            key = c.decrypt(key, SALT);
        }
        return key;
    }

    public static boolean isAppRegistered(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        boolean retrievedValue = sharedPref.getBoolean(Settings.KEY_PREF_APP_REGISTERED_KEY, PREF_APP_REGISTERED_KEY_DEFUALT);
        return retrievedValue;
    }

    /**
     * Returns false whenever the build does not store expiry, even if deactivateDevice set the
     * flag.
     */
    public static boolean isDeviceDeactivated(final Context context) {
        if (!AppConfig.get().STORE_EXPIRY) return false;
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        boolean retrievedValue = sharedPref.getBoolean(Settings.KEY_PREF_DEVICE_DEACTIVATED, false);
        return retrievedValue;
    }


    /**
     * Writes all registration values in one editor, so one apply() commits them together.
     * Registering also clears any earlier deactivation. Only the app key is encrypted; the device
     * name and group id are stored as given.
     */
    public static void registerApp(final Context context, String appKey, String deviceName, String groupId, final long expiryDate) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        Cryptor c = new Cryptor(context, AppConfig.get().ENCRYPTION_STRATEGY);

        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Settings.KEY_PREF_APP_KEY, c.encrypt(appKey, SALT));
        editor.putString(Settings.KEY_PREF_DEVICE_NAME, deviceName);
        editor.putString(Settings.KEY_PREF_GROUP_ID, groupId);
        editor.putLong(Settings.KEY_LICENSE_EXPIRY_PREF, expiryDate);
        editor.putBoolean(Settings.KEY_PREF_APP_REGISTERED_KEY, true);
        editor.putBoolean(Settings.KEY_PREF_DEVICE_DEACTIVATED, false);
        editor.apply();
    }

    /**
     * Stores expiry 0, clears registration and sets the deactivated flag. Through
     * getLicenseExpiry, an expiry of 0 reads back as Long.MAX_VALUE.
     */
    public static void deactivateDevice(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(Settings.KEY_LICENSE_EXPIRY_PREF, 0);
        editor.putBoolean(Settings.KEY_PREF_APP_REGISTERED_KEY, false);
        editor.putBoolean(Settings.KEY_PREF_DEVICE_DEACTIVATED, true);
        editor.apply();
    }

    public static void setLicenseHash(final Context context, int hash) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(Settings.KEY_LICENSE_HASH_PREF, hash);
        editor.apply();
    }

    public static void setLicenseExpiry(final Context context, long expiry) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        // A 0 is turned into Long.MAX_VALUE before storing. getLicenseExpiry applies the same
        // mapping when reading.
        editor.putLong(Settings.KEY_LICENSE_EXPIRY_PREF, expiry == 0 ? Long.MAX_VALUE : expiry);
        editor.apply();
    }

    public static long getLicenseExpiry(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final long expiryDate = sharedPref.getLong(KEY_LICENSE_EXPIRY_PREF, PREF_LICENSE_EXPIRY_DEFAULT);
        // An absent key reads 0 and so becomes Long.MAX_VALUE, the same as an expiry set to 0.
        return expiryDate == 0 ? Long.MAX_VALUE : expiryDate;
    }

    public static void setNetworkLicense(final Context context, String networkLicense) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(KEY_PREF_NETWORK_LICENSE, networkLicense);
        editor.apply();
    }

    public static String getNetworkLicense(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getString(KEY_PREF_NETWORK_LICENSE, PREF_APP_KEY_DEFUALT);
    }

    /**
     * Sets the background flag for the given camera index, which is the flag hasBackground and
     * getBackgroundReference test.
     */
    public static void setBackgroundEstablished(final Context context, int cameraIndex, boolean isBackgroundEstablished) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Settings.KEY_CAMERA_BACKGROUND_PREF + cameraIndex, isBackgroundEstablished);
        editor.apply();
    }

    /**
     * Clears the flag for the snapshot's mCameraId. That is 0 when loadSettings skipped the camera
     * block, for example without CAMERA permission, so camera 0's flag is cleared in that case.
     */
    public static void clearCurrentBackground(final Context context) {
        final Settings settings = loadSettings(context);
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Settings.KEY_CAMERA_BACKGROUND_PREF + settings.mCameraId, false);
        editor.apply();
    }

    /**
     * Clears every camera index below CameraManager's count in one editor. It does nothing in
     * builds without the camera feature.
     */
    public static void clearBackgrounds(final Context context) {
        if (!AppConfig.get().CAMERA) return;

        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();

        final int cameraCount = CameraManager.getNumberOfCameras();
        for (int cameraIndex = 0; cameraIndex < cameraCount; ++cameraIndex) {
            editor.putBoolean(Settings.KEY_CAMERA_BACKGROUND_PREF + cameraIndex, false);
        }

        editor.apply();
    }


    public static void setSharingData(final Context context, boolean use) {
        Utilities.LogDetailed("Settings", "setSharingData", use ? "TRUE" : "FALSE");
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Settings.KEY_SHARE_DATA_PREF, use);
        editor.apply();
    }

    public static boolean isSharingData(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(Settings.KEY_SHARE_DATA_PREF, true);
    }

    /**
     * Parses the stored share mode. "2" gives ShareMode.ALWAYS, and a non-numeric string is
     * reported and gives -1, which is not one of the ShareMode values.
     */
    public static int getSharingDataAdvancedMode(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        int result = ShareMode.NEVER;
        try {
            String retrievedValue = sharedPref.getString(Settings.KEY_SHARE_DATA_ADVANCED_PREF, PREF_SHARE_DATA_ADVANCED_DEFAULT);
            final int shareDataAdvancedPref = Integer.parseInt(retrievedValue);
            result = shareDataAdvancedPref;
        } catch (NumberFormatException e) {
            AutomaticErrorReporting.reportError(e);
            result = -1;
        }
        return result;
    }

    public static String getMapLimit(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getString(Settings.KEY_MAP_LIMIT_PREF, PREF_MAP_LIMIT_DEFAULT);
    }

    public static boolean isUsingSoundNotifications(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(Settings.KEY_SOUND_NOTIFICATION_PREF, Settings.PREF_SOUND_NOTIFICATION_DEFAULT);
    }

    public static boolean isUsingNotifications(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(Settings.KEY_GET_NOTIFICATIONS_PREF, Settings.PREF_GET_NOTIFICATIONS_DEFAULT);
    }

    public static boolean isUsingVibrateNotification(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(Settings.KEY_VIBRATE_NOTIFICATION_PREF, Settings.PREF_VIBRATE_NOTIFICATION_DEFAULT);
    }

    public static int getSingleStageSec(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getInt(Settings.KEY_SINGLE_STAGE_SECS_PREF, Settings.PREF_SINGLE_STAGE_SECS_DEFAULT);
    }

    /**
     * Builds entries using each camera's hardware id from CameraManager rather than the loop
     * index. Unlike loadSettings, it checks neither the camera feature nor the permission.
     */
    public static ArrayList<CameraSettingsInfo> getCameraSettingsInfoList(final Context context) {
        final ArrayList<CameraSettingsInfo> settingsInfoList = new ArrayList<>();
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);

        final int cameraCount = CameraManager.getNumberOfCameras();
        for (int camIndex = 0; camIndex < cameraCount; ++camIndex) {
            int index = CameraManager.getCameraHardwareInfo(camIndex).getCameraId();
            settingsInfoList.add(new CameraSettingsInfo(context, index, sharedPref));
        }

        return settingsInfoList;
    }

    /**
     * Builds settings for the camera named by KEY_CAMERA_ID_PREF, defaulting to "0".
     */
    public static CameraSettingsInfo getCameraSettings(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        int currentCameraSelection = Integer.parseInt(sharedPref.getString(Settings.KEY_CAMERA_ID_PREF, Settings.PREF_CAMERA_DEFAULT));

        return new CameraSettingsInfo(context, currentCameraSelection, sharedPref);
    }

    /**
     * Maps stored "0" to RADS and "1" to SIEVERTS. A null, empty or any other value keeps the
     * default unit for the current locale.
     */
    public static RadiationUnit getRadiationUnits(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        RadiationUnit radiationUnit = RadiationUnit.getDefault(Locale.getDefault());

        String result = sharedPref.getString(Settings.KEY_RADIATION_UNITS_PREF, Settings.PREF_RADIATION_UNITS_DEFAULT);
        if (result != null) {
            if (!result.isEmpty()) {
                if (result.equalsIgnoreCase("0")) radiationUnit = RadiationUnit.RADS;
                else if (result.equalsIgnoreCase("1")) radiationUnit = RadiationUnit.SIEVERTS;
            }
        }
        return radiationUnit;
    }

    /**
     * Hiding test settings resets the test-only keys to their defaults and turns single stage off.
     * Showing them turns single stage on. All changes go through one apply().
     */
    public static void setTestSettingsVisibility(final Context context, boolean visible) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(KEY_SHOW_TEST_SETTINGS, visible);

        if (!visible) {
            editor.putBoolean(KEY_EXTENDED_WAKE_TAKE_PREF, PREF_WAKE_TAKE_EXTENDED_DEFAULT);
            editor.putString(KEY_PREF_RAPIDFIRE_DURATION, PREF_RAPIDFIRE_DURATION_DEFAULT);
            editor.putString(KEY_PREF_BACKGROUND_LENGTH, PREF_BACKGROUND_LENGTH_DEFAULT);
            editor.putString(KEY_SINGLE_STAGE_DURATION_PREF, PREF_SINGLE_STAGE_DURATION_DEFAULT);
            editor.putBoolean(KEY_PREF_ENABLE_SINGLE_STAGE, false);
        } else {
            editor.putBoolean(KEY_PREF_ENABLE_SINGLE_STAGE, true);
        }
        editor.apply();
    }

    public static boolean isTestSettingsVisible(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(KEY_SHOW_TEST_SETTINGS, PREF_VIEW_TEST_SETTINGS_DEFAULT);
    }

    public static void disableDeveloperOptions(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        boolean disableOnExit = sharedPref.getBoolean(KEY_PREF_RADON_MODE, PREF_RADON_MODE_DEFAULT);
    }

    public static boolean isRadonModeEnabled(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(KEY_PREF_RADON_MODE, PREF_RADON_MODE_DEFAULT);
    }

    public static boolean isWakeTakeExtendedEnabled(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(KEY_EXTENDED_WAKE_TAKE_PREF, PREF_WAKE_TAKE_EXTENDED_DEFAULT);
    }

    /**
     * Returned as the stored string, "1" by default, so the caller parses it.
     */
    public static String getBackgroundLengthMultiplier(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getString(KEY_PREF_BACKGROUND_LENGTH, PREF_BACKGROUND_LENGTH_DEFAULT);
    }

    public static String getSingleStageDuration(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getString(KEY_SINGLE_STAGE_DURATION_PREF, PREF_SINGLE_STAGE_DURATION_DEFAULT);
    }

    /**
     * Returned as the stored string, "10" by default.
     */
    public static String getRapidFireSec(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getString(KEY_PREF_RAPIDFIRE_DURATION, PREF_RAPIDFIRE_DURATION_DEFAULT);
    }

    public static boolean isSingleStageEnabled(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(KEY_PREF_ENABLE_SINGLE_STAGE, PREF_SINGLE_STAGE_ENABLED_DEFAULT);
    }

    /**
     * Writes every snapshot field back under the keys loadSettings reads, with the camera id as a
     * string to match the getString reads. Each CameraSettingsInfo writes into the same editor, so
     * one apply() commits it all. A snapshot with no cameras loaded writes "0" as the camera id.
     */
    public void write(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Settings.KEY_CAMERA_ID_PREF, Integer.toString(mCameraId));
        editor.putInt(Settings.KEY_COUNTDOWN_PREF, mCountdownSec);
        editor.putBoolean(Settings.KEY_USE_LOCATION_PREF, mUsingLocation);
        editor.putBoolean(Settings.KEY_SHARE_DATA_PREF, mSharingData);
        editor.putInt(Settings.KEY_NUMBER_OF_REALTIME_MEASUREMENTS_PREF, mNumberOfRapidFireStages);
        editor.putInt(Settings.KEY_REPEAT_MULTIPLIER_PREF, mRepeatMultiplier);
        editor.putBoolean(Settings.KEY_SOUND_NOTIFICATION_PREF, mUsingSoundNotification);
        editor.putBoolean(Settings.KEY_VIBRATE_NOTIFICATION_PREF, mUsingVibrateNotification);
        editor.putBoolean(Settings.KEY_PREF_RADON_MODE, mRadonModeEnabled);
        editor.putInt(Settings.KEY_LICENSE_HASH_PREF, mLicenseFileHashCode);
        // Stored as held, without the 0 to Long.MAX_VALUE mapping that setLicenseExpiry applies.
        editor.putLong(Settings.KEY_LICENSE_EXPIRY_PREF, mLicenseExpiry);
        editor.putInt(Settings.KEY_SINGLE_STAGE_SECS_PREF, mSingleStageSecs);
        editor.putBoolean(Settings.KEY_USE_LONG_THIRD_STAGE_PREF, mUsingLongThirdStage);
        editor.putBoolean(Settings.KEY_SHOW_EULA_PREF, mShowingEula);
        editor.putBoolean(Settings.KEY_AUTOMATIC_MONITORING_PREF, mAutomaticMonitoringEnabled);
        for (CameraSettingsInfo settingsInfo : mCameraSettingsInfoList) {
            settingsInfo.writeSettings(editor);
        }
        editor.apply();
    }

    public static void setCargoInspectionMetadata(final Context context, String metadata) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Settings.KEY_PREF_CARGO_INSPECTION_METADATA, metadata);
        editor.apply();
    }

    /**
     * Returns null when absent. In cargo builds, getReadingRequest uses that null to choose
     * continuous timing over cargo-inspection timing.
     */
    public static String getCargoInspectionMetadata(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getString(Settings.KEY_PREF_CARGO_INSPECTION_METADATA, null);
    }

    public static void setRadonMetadata(final Context context, String metadata) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Settings.KEY_PREF_RADON_METADATA, metadata);
        editor.apply();
    }

    public static String getRadonMetadata(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getString(Settings.KEY_PREF_RADON_METADATA, PREF_RADON_METADATA_DEFAULT);
    }

    public static boolean getEnableKioskMode(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(KEY_PREF_ENABLE_KIOSK_MODE, false);
    }

    /**
     * Returns the snapshot's own list, so changes made through it are saved by write().
     */
    public ArrayList<CameraSettingsInfo> getCameraSettingsInfoList() {
        return mCameraSettingsInfoList;
    }

    public void setCountdownSec(int countdownSec) {
        mCountdownSec = countdownSec;
    }

    public void setUsingLocation(boolean usingLocation) {
        mUsingLocation = usingLocation;
    }

    public void setSharingData(boolean sharingData) {
        mSharingData = sharingData;
    }

    public void setNumberOfRapidFireStages(int numberOfRapidFireStages) {
        mNumberOfRapidFireStages = numberOfRapidFireStages;
    }

    public void setUsingSoundNotication(boolean usingSoundNotification) {
        mUsingSoundNotification = usingSoundNotification;
    }

    public void setLicenseFileHashCode(int licenseFileHashCode) {
        mLicenseFileHashCode = licenseFileHashCode;
    }

    public void setUsingLongThirdStage(boolean usingLongThirdStage) {
        mUsingLongThirdStage = usingLongThirdStage;
    }

    public boolean isAutomaticMonitoringEnabled() {
        return mAutomaticMonitoringEnabled;
    }

    public void setAutomaticMonitoringEnabled(boolean enabled) {
        mAutomaticMonitoringEnabled = enabled;
    }

    /**
     * Uses the camera this snapshot loaded, which is 0 when loadSettings skipped the camera block.
     */
    public ReadingRequest getReadingRequest(final Context context, final ReadingType reading) {
        return getReadingRequest(context, reading, mCameraId);
    }

    /**
     * Builds a ReadingRequest from the snapshot. Without usable camera data, it passes a null
     * camera entry and the stored timing. Otherwise it uses the indexed camera entry, and cargo
     * builds override stage length and count from the cargo or continuous preferences.
     */
    public ReadingRequest getReadingRequest(final Context context, final ReadingType reading, int cameraIndex) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        RadiationUnit radiationUnit = getRadiationUnits(context);

        // if we don't have valid camera values, just build the reading request with those values
        if (!AppConfig.get().CAMERA || cameraIndex <= -1 || mCameraSettingsInfoList == null || mCameraSettingsInfoList.size() <= cameraIndex) {
            return new ReadingRequest(null, radiationUnit, mSharingData, mUsingSoundNotification, mUsingVibrateNotification, mSingleStageSecs, mUsingLongThirdStage, mNumberOfRapidFireStages, reading);
        }

        int singleStageSecs = mSingleStageSecs;
        int numberOfRapidFireStages = mNumberOfRapidFireStages;

        if (AppConfig.get().CARGO_MODE) {
            if (getCargoInspectionMetadata(context) != null) {
                singleStageSecs = safeGetInt(sharedPref, Settings.KEY_PREF_CARGO_INSPECTION_DURATION, PREF_CARGO_INSPECTION_STAGE_DURATION_DEFAULT);
                // Cargo inspection spans 1800 seconds split into stages. For example, 15-second
                // stages give 1800 / 15 = 120 stages, and 30-second stages give 60.
                numberOfRapidFireStages = 1800 / singleStageSecs;
            } else {
                singleStageSecs = safeGetInt(sharedPref, Settings.KEY_PREF_CONTINUOUS_DURATION, PREF_CONTINUOUS_STAGE_DURATION_DEFAULT);
                numberOfRapidFireStages = safeGetInt(sharedPref, Settings.KEY_PREF_NUMBER_OF_CONTINUOUS_MEASUREMENTS, PREF_NUMBER_OF_REALTIME_MEASUREMENTS_DEFAULT);
            }
        }

        return new ReadingRequest(mCameraSettingsInfoList.get(cameraIndex), radiationUnit, mSharingData, mUsingSoundNotification, mUsingVibrateNotification, singleStageSecs, mUsingLongThirdStage, numberOfRapidFireStages, reading);
    }

    /**
     * Reads an int that may be stored as either a string or an int. getString throws
     * ClassCastException for an int entry, and the catch then reads it with getInt. A non-numeric
     * string is not caught here, so its NumberFormatException propagates to the caller.
     */
    private int safeGetInt(SharedPreferences prefs, String name, int defaultValue) {
        try {
            return Integer.parseInt(prefs.getString(name, String.valueOf(defaultValue)));
        } catch (ClassCastException e) {
            return prefs.getInt(name, defaultValue);
        }
    }

    /**
     * Both record-visibility flags default to true when unset.
     */
    public static boolean getShowCargoInspectionRecords(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(Settings.KEY_PREF_SHOW_CARGO_INSPECTION_RECORDS, true);
    }

    public static boolean getShowContinuousInspectionRecords(final Context context) {
        final SharedPreferences sharedPref = getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(Settings.KEY_PREF_SHOW_CONTINUOUS_RECORDS, true);
    }


    /**
     * Counts the loaded camera entries, so it is 0 when loadSettings skipped cameras.
     */
    public int getNumberOfCameras() {
        return mCameraSettingsInfoList.size();
    }

    public void setShowEula(boolean showEula) {
        mShowingEula = showEula;
    }

    public boolean isShowingEula() {
        return mShowingEula;
    }

    public void setCameraId(int cameraId) {
        mCameraId = cameraId;
    }

    /**
     * The share modes, stored as decimal strings under KEY_SHARE_DATA_ADVANCED_PREF and parsed
     * back by getSharingDataAdvancedMode.
     */
    public static class ShareMode {
        public static final int NEVER = 0;
        public static final int SOMETIMES = 1;
        public static final int ALWAYS = 2;

        /**
         * Private, so the class only serves as a holder for the constants.
         */
        private ShareMode() {
        }
    }
}
