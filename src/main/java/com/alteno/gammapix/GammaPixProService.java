/*
 * On creation, after the base service has set itself up, re-checks push registration without
 * forcing it, but only when remote control is built in and also enabled in settings.
 */
package com.alteno.gammapix;

import com.alteno.AppConfig;

public class GammaPixProService extends GammaPixService {
    @Override
    public void onCreate() {
        super.onCreate();

        // Check GCM registration
        if (AppConfig.get().REMOTE_CONTROL) {
            if (Settings.isRemoteControlEnabled(this)) {
                GcmClient gcmClient = new GcmClient();
                gcmClient.checkRegistration(getContext(), false);
            }
        }

    }

}
