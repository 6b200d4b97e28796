/*
 * Service variant that, after the base service's onCreate, checks the messaging registration when
 * remote control is enabled in both AppConfig and the user's settings.
 */
package com.alteno.gammapix;

import com.alteno.AppConfig;

public class GammaPixBlueforceService extends GammaPixService {
    @Override
    public void onCreate() {
        super.onCreate();

        if (AppConfig.get().REMOTE_CONTROL && Settings.isRemoteControlEnabled(this)) {
            new GcmClient().checkRegistration(getContext(), false);
        }
    }
}
