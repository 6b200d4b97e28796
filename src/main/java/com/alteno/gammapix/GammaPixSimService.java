/*
 * Service variant for simulated readings. On creation it sets the background-established flag with
 * 0 and true, then checks push registration like the other variants. It supplies a
 * SimReadingFactory, stops itself once the license is more than 14 days expired, and leaves
 * wake-and-take error sending and app upgrade empty.
 */
package com.alteno.gammapix;

import com.alteno.AppConfig;
import com.alteno.gammapix.reading.ReadingFactory;
import com.alteno.gammapix.simreading.SimReadingFactory;
import com.alteno.magnesium.FailureMode;

import java.util.concurrent.TimeUnit;

/**
 * Service that runs a fairly traditional background monitoring setup
 * for simulated results.
 */
public class GammaPixSimService extends GammaPixService {
    @Override
    public void onCreate() {
        super.onCreate();

        Settings.setBackgroundEstablished(this, 0, true);

        // Check GCM registration
        if (AppConfig.get().REMOTE_CONTROL) {
            if (Settings.isRemoteControlEnabled(this)) {
                GcmClient gcmClient = new GcmClient();
                gcmClient.checkRegistration(getContext(), false);
            }
        }

    }

    @Override
    public void checkLicense() {
        // Stop the service once the license has been expired for more than 14 days.
        if (AppConfig.get().STORE_EXPIRY) {
            long now = System.currentTimeMillis() / 1000L;
            long expiry = Settings.getLicenseExpiry(this);
            // Both values are Unix seconds, and 14 days is 1,209,600 s. Example: with expiry
            // 1,000,000 and now 2,300,000, the sum is 1,000,000 - 2,300,000 + 1,209,600 = -90,400,
            // which is below 0, so the service stops.
            boolean gracefulExpiry = (expiry - now + TimeUnit.DAYS.toSeconds(14)) < 0;
            Utilities.LogDetailed("GammaPixSimService", "checkLicense", "expiry: " + Utilities.unixTimeToDate(expiry) + ", now: " + Utilities.unixTimeToDate(now));
            if (gracefulExpiry) {
                stopSelf();
            }
        }
    }

    /**
     * Empty override, so calls to sendWakeAndTakeError do nothing in this service.
     */
    @Override
    void sendWakeAndTakeError(FailureMode failureMode, String errorMessage) {

    }

    @Override public ReadingFactory getReadingFactory() {
        Utilities.LogDetailed("GammaPixSimService", "getReadingFactory", "entered");
        return new SimReadingFactory();
    }

    /**
     * Empty override, so appUpgrade does nothing in this service.
     */
    @Override
    public void appUpgrade() {
    }
}
