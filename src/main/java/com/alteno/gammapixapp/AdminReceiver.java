package com.alteno.gammapixapp;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin component named in the manifest; GammaPixActivity uses it for kiosk mode.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
