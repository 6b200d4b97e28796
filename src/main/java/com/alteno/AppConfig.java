package com.alteno;

import android.os.Build;
import android.util.Log;

import com.alteno.gammapix.Cryptor;
import com.alteno.gammapix.GammaPixService;

import java.util.Objects;

public abstract class AppConfig
{
    private static  AppConfig  appConfig;

    public AppConfig()
    {
        super();
    }

    public static AppConfig get()
    {
        if (null == appConfig)
        {
            // Here we inspect the classpath to see if this specific app
            // is available, and instantiate it if so.
            try
            {
                Class clazz = Class.forName("com.alteno.gammapixapp.AppConfiguration");
                AppConfig appConfig = (AppConfig) clazz.getConstructor().newInstance();
                AppConfig.appConfig = appConfig;
            }
            catch (Exception ex)
            {
                // application doesn't exist
                Log.e("AppConfig", "AppConfig.get() failed to find the class com.alteno.gammapixapp.AppConfiguration");
                ex.printStackTrace();
                return null;
            }
        }

        return Objects.requireNonNull(appConfig);
    }

    //
    // Defaults; the app's AppConfiguration subclass may set other values.
    //

    public boolean ALLOW_DISABLE_DATA_SHARING = false;
    public boolean ALLOW_DISABLE_DATA_SHARING_ADVANCED = false;
    public boolean ALLOW_DISABLE_WAKE_AND_TAKE = false;
    public boolean ALLOW_TEST_SETTINGS_SCREEN = false;

    public String APP_VARIANT = "com.AlteNo.GammaPixLite";
    public String APP_VERSION_NAME = "null";

    public String AUTHORITY = "com.AlteNo.GammaPixLite.provider";

    public boolean CAMERA = true;

    public boolean CARGO_MODE = false;

    public boolean CLEAN_FAILURES_ON_UPLOAD = true;

    // sets the lower threshold of the DANGER ZONE when measuring radiation
    public float DANGER_ZONE = 1.0f;

    // The DEBUG_NAME field is used to filter device logs.
    public String DEBUG_NAME = "GammaPixLibrary";

    // Enable use of the DoseIntegrator
    public boolean DOSE_INTEGRATOR = false;

    public boolean DUMMY_TESTING = false;

    // Enable log statements to see device logs for debugging and crash logs
    public boolean ENABLE_DEBUG = false;

    public int ENCRYPTION_STRATEGY = Cryptor.AES128;

    public boolean GOOGLE_PLAY_LOCATION = true;

    //This value is optional and null is a valid setting.
    public String GROUP_ID = null;

    public boolean LIBRARY_EXPIRY = true;

    public String MANUFACTURER = Build.MANUFACTURER;

    public boolean MAP = true;

    public String MODEL = Build.MODEL;

    public boolean NETWORK_LICENSE = true;

    public String PACKAGE_NAME ="com.AlteNo.GammaPixLite";

    public boolean RADON_MODE = false;

    public boolean RAPID_FIRE = true;

    // Switches the layout orientation of Rapid Fire
    public boolean RAPID_FIRE_VERTICAL_AXIS = false;

    public boolean REALTIME_MINUTES_SCALE = false;

    public boolean REMOTE_CONTROL = false;

    // Enables auto repeat measurments rather than the default single-use mode
    public boolean REPEAT_MEASUREMENTS = false;

    public boolean SEND_TO_ATAK = false;

    public boolean SEND_TO_NETTWARRIOR = false;

    public boolean SEND_TO_SENSOR_THING = false;

    public String SENSOR_THING_PROPERTY = "ionizing";

    public boolean SHOW_DETAILED_ABOUT = false;

    // Needs to be accessed from the app, cannot be private
    public boolean SHOW_ERROR_BOX = false;

    public boolean SHOW_ERROR_TEXT = false;

    public boolean SHOW_EULA = true;

    // Provides an on screen display of cumulative failures, whether they have been uploaded or not
    public boolean SHOW_FAILURES = false;

    public boolean SINGLE_STAGE_SECS = false;

    public boolean STORE_EXPIRY = false;

    public boolean THREE_STAGE = true;

    public boolean THREE_STAGE_LONG = true;

    public boolean TIERED_AUDIBLE_ALARM = false;

    public boolean UPLOAD_RESULTS = true;

    // upload path and default server url
    public String UPLOAD_PATH = "submissions";
    public String DEFAULT_UPLOAD_URL = "https://router.gammapix.com";

    public boolean USE_RAW_HIT_RATE = false;

    // Enable wake and take measurements
    public boolean WAKE_AND_TAKE = true;

    // Default settings when user has indicated interest in wake and take measurements
    public int     WAKE_AND_TAKE_DEFAULT_INTERVAL = 30;    // 30 minute wake and take intervals

    public boolean WAKE_AND_TAKE_INTERVAL = false;

    public boolean WRITE_LOGS = true;

    public Class SERVICE_CLASS = GammaPixService.class;

    public String ACTIVITY_CLASS_NAME = "com.alteno.gammapix.GammaPixActivity";

}
