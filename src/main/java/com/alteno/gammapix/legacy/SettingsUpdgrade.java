/*
 * Migrates values from an older preferences store into the current Settings object.
 * needsSettingsUpgrade decides whether migration is due from the presence of one old key.
 * upgradeFromOld loads the current Settings, copies each old key that exists and passes its range
 * check, writes Settings, and only then clears the old store, so later needsSettingsUpgrade calls
 * return false. checkOldEulaSettings reads the same old store on its own and touches only the EULA
 * flag.
 */
package com.alteno.gammapix.legacy;

import android.content.Context;
import android.content.SharedPreferences;

import com.alteno.gammapix.Settings;
import com.alteno.gammapix.camera.CameraSettingsInfo;

import java.util.ArrayList;

public class SettingsUpdgrade {

    /**
     * Name of the old preferences file; every method here opens it with mode 0, the private mode.
     */
    private static final String TRITIUM_PREFERENCES = "tritiumPreferences";

    /**
     * Only the license hash key is tested, so an old store holding other keys but not this one is
     * not treated as needing an upgrade.
     */
    public static boolean needsSettingsUpgrade(Context appContext)
    {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(TRITIUM_PREFERENCES, 0);
        return sharedPreferences.contains("licenseFileHashCode");
    }

    public static void checkOldEulaSettings(Context appContext) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(TRITIUM_PREFERENCES, 0);
        // The key must exist and hold false: a missing key would read as the default true, so only
        // an explicit stored false disables the EULA.
        if(sharedPreferences.contains("showEula") && (!sharedPreferences.getBoolean("showEula", true))) {
            Settings.disableEula(appContext);
        }
    }


    public static void upgradeFromOld(Context appContext)
    {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(TRITIUM_PREFERENCES, 0);

        Settings settings = Settings.loadSettings(appContext);

        if(sharedPreferences.contains("countdown"))
        {
            int countdownSec = sharedPreferences.getInt("countdown", -1);
            // A stored zero or negative value, or the -1 default, leaves the current countdown
            // unchanged.
            if(countdownSec > 0)
            {
                settings.setCountdownSec(countdownSec);
            }
        }

        if(sharedPreferences.contains("showEula"))
        {
            settings.setShowEula(sharedPreferences.getBoolean("showEula", true));
        }

        if(sharedPreferences.contains("enableLocationAcquistion"))
        {
            settings.setUsingLocation(sharedPreferences.getBoolean("enableLocationAcquistion", true));
        }

        if(sharedPreferences.contains("sendDataToServer"))
        {
            settings.setSharingData(sharedPreferences.getBoolean("sendDataToServer", true));
        }

        if(sharedPreferences.contains("longThirdStage"))
        {
            settings.setUsingLongThirdStage(sharedPreferences.getBoolean("longThirdStage", false));
        }

        if(sharedPreferences.contains("licenseFileHashCode"))
        {
            int hash = sharedPreferences.getInt("licenseFileHashCode", 0);

            settings.setLicenseFileHashCode(hash);
        }

        if(sharedPreferences.contains("rapidFire"))
        {
            int count = sharedPreferences.getInt("rapidFire", -1);

            // Only counts of five or more are copied; a stored 4, for example, leaves the current
            // stage count in place.
            if(count > 4)
            {
                settings.setNumberOfRapidFireStages(count);
            }
        }

        if(sharedPreferences.contains("cameraIndex"))
        {
            int cameraId = sharedPreferences.getInt("cameraIndex", 0);
            // Zero is a valid camera id here; only negative stored values are skipped.
            if(cameraId > -1)
            {
                settings.setCameraId(cameraId);
            }
        }

        if(sharedPreferences.contains("isPlayingSoundNotication"))
        {
            settings.setUsingSoundNotication(sharedPreferences.getBoolean("isPlayingSoundNotication", true));
        }

        if(sharedPreferences.contains("enableWakeAndTake"))
        {
            settings.setAutomaticMonitoringEnabled(sharedPreferences.getBoolean("enableWakeAndTake", true));
        }

        // Get the cameraSettingsInfo for updating information for add Background and Camera Resolution
        // to the object.
        ArrayList<CameraSettingsInfo> cameraSettingsInfoList =  settings.getCameraSettingsInfoList();

        // Per-camera keys are looked up by index up to the size of the current list, so old keys
        // for higher indexes are never read and are dropped when the store is cleared.
        if(null != cameraSettingsInfoList) {
            int cameraIndexes = cameraSettingsInfoList.size();

            // Find the previous information set for each possible camera index
            for (int index = 0; index < cameraIndexes; index++) {
                String backgroundString = "hasBackground_" + index;

                if (sharedPreferences.contains(backgroundString)) {
                    boolean hasBackground = sharedPreferences.getBoolean(backgroundString, false);

                    if (cameraSettingsInfoList.size() > index) {
                        cameraSettingsInfoList.get(index).setBackground(hasBackground);
                    }
                }

                String widthtString = "camera_" + index + "_width";
                String heightString = "camera_" + index + "_height";

                // Width and height are applied only as a pair and only when both are positive;
                // camera_0_width of 1280 with no camera_0_height changes nothing.
                if (sharedPreferences.contains(widthtString) && sharedPreferences.contains(heightString)) {

                    int width = sharedPreferences.getInt(widthtString, -1);
                    int height = sharedPreferences.getInt(heightString, -1);

                    if (width > 0 && height > 0) {
                        if (cameraSettingsInfoList.size() > index) {
                            cameraSettingsInfoList.get(index).setResolution(width, height);
                        }
                    }
                }
            }
        }

        // Writing before clearing keeps the old values available until the new ones are stored;
        // the clear uses apply, which updates memory at once and saves to disk asynchronously.
        settings.write(appContext);


        // Clear the old SharedPreferences
        sharedPreferences.edit().clear().apply();
    }
}
