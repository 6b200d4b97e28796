package com.alteno.gammapixapp;

import com.alteno.AppConfig;

/**
 * This app's configuration: AppConfig.get() loads it by name. It keeps AppConfig's defaults.
 */
public class AppConfiguration extends AppConfig
{
    public AppConfiguration()
    {
        super();
    }
}
