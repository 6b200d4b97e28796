package com.alteno.gammapixapp;

import com.alteno.AppConfig;

/**
 * This app's configuration: AppConfig.get() loads it by name. It keeps AppConfig's defaults but for the
 * settings that its screens offer (single-stage seconds, the monitoring interval, data sharing).
 */
public class AppConfiguration extends AppConfig
{
    public AppConfiguration()
    {
        super();
        APP_VERSION_NAME = "1.0";
        SINGLE_STAGE_SECS = true;
        WAKE_AND_TAKE_INTERVAL = true;
        ALLOW_DISABLE_DATA_SHARING = true;
        ALLOW_DISABLE_DATA_SHARING_ADVANCED = true;
    }
}
