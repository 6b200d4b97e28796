// Stand-in for the licence kit's LicenseManager (the kit and its licence server are not available
// here). It holds no licence and refuses every activation and check, as the licence server does for
// a key it does not know.
package com.zallavik;

import android.content.Context;

import com.zallavik.model.ActivationLicense;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.model.exceptions.ZallaVikServerException;

public class LicenseManager {
    private static LicenseManager instance;

    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    public void reinitialize(ZallaVikConfiguration configuration, Context context) {
        // nothing to load: no licence is stored
    }

    /**
     * Null: no licence is stored.
     */
    public License getCurrent() {
        return null;
    }

    public License activateLicense(ActivationLicense activationLicense) throws ZallaVikException {
        throw new ZallaVikServerException("licence server refused the activation");
    }

    public License checkLicense(License license) throws ZallaVikException {
        throw new ZallaVikServerException("licence server refused the check");
    }
}
