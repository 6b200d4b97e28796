/*
 * Decides whether the app's license is valid. It asks the licensing server first and, when that
 * gives no definite answer, falls back to the expiry stored in Settings. verifyLicenseWithServer
 * loads or activates a license into the license field, and getExpiry, isPerpetualLicense and the
 * custom-field getters read that field afterwards. Results are integer codes: 0 valid, 4 expired,
 * 16 server error, 32 unusable license, and Integer.MIN_VALUE when nothing definite was found.
 */
package com.alteno.gammapix;

import android.content.Context;

import com.zallavik.License;
import com.zallavik.LicenseManager;
import com.zallavik.ZallaVikConfiguration;
import com.zallavik.model.ActivationLicense;
import com.zallavik.model.CustomField;
import com.zallavik.model.LicenseType;
import com.zallavik.model.exceptions.ConsumptionException;
import com.zallavik.model.exceptions.LicenseExpiredException;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.model.exceptions.ZallaVikServerException;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Licensing {
    private final String API_KEY = "YOUR_ZALLAVIK_API_KEY";
    private final String PRODUCT_CODE = "YOUR_PRODUCT_CODE";
    private final String SHARED_KEY = "YOUR_ZALLAVIK_SHARED_KEY";

    private LicenseManager licenseManager;
    private License license;

    /**
     * Of the codes the server check can produce, 0, 4 and 16 are returned as they are, while 32
     * and Integer.MIN_VALUE fall through to the offline check. Both times are epoch seconds, so a
     * stored expiry of 1000 with a clock of 2000 returns 4.
     */
    public int verifyLicense(Context context, String androidID, String licenseKey) {
        int verificationResult;

        Utilities.Log("checking license online");
        verificationResult = verifyLicenseWithServer(context, licenseKey);
        // the server gave a definite answer; otherwise fall back to the stored expiry
        if(verificationResult == 0 ||
           verificationResult == 1 ||
           verificationResult == 2 ||
           verificationResult == 4 ||
           verificationResult == 8 ||
           verificationResult == 16) {
            return verificationResult;
        }

        Utilities.Log("checking license offline");

        long expiry = Settings.getLicenseExpiry(context);
        long currDate = System.currentTimeMillis() /1000;

        // A stored 0 means no expiry has been recorded yet; it is overwritten before returning, so
        // the next offline check no longer reads 0.
        if(expiry == 0) {
            Settings.setLicenseExpiry(context, Long.MAX_VALUE); // set expiry to infinity - this forces them to accept the current license always
            return Integer.MIN_VALUE;
        }
        else {
            if(expiry <= currDate) {
                return 4;
            }
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Builds an online-only configuration and re-initialises the shared LicenseManager with it. It
     * then reuses the current license or, if there is none, activates one from licenseKey, and
     * re-checks it. Expiry is tested before the enabled and active flags, so an expired license
     * yields 4 even when enabled.
     */
    private int verifyLicenseWithServer(Context context, String licenseKey) {
        int verificationResult;

        try {
            ZallaVikConfiguration config = ZallaVikConfiguration.builder()
                    .apiKey(API_KEY)
                    .productCode(PRODUCT_CODE)
                    .sharedKey(SHARED_KEY)
                    .appName("My application")
                    .appVersion("1.0.0")
                    .offlineMode(false)
                    .build();

            licenseManager = LicenseManager.getInstance();
            licenseManager.reinitialize(config, context);

            license = licenseManager.getCurrent();
            if (license == null) {
                ActivationLicense activationLicense = ActivationLicense.fromKey(licenseKey);
                license = licenseManager.activateLicense(activationLicense);
            }
            if(license != null) {
                license = licenseManager.checkLicense(license);
                if (license.isExpired()) {
                    verificationResult = 4;
                    Utilities.Log("remote license check: REGISTRATION_KEY_EXPIRED");
                }
                else if (license.getEnabled() && license.getActive()) {
                    verificationResult = 0;
                    Utilities.Log("remote license check: REGISTRATION_OK");
                }
                else {
                    verificationResult = 32;
                }
            }
            else {
                verificationResult = 32;
            }
        } catch (ZallaVikServerException e) {
            verificationResult = 16;
            Utilities.Log(e.toString());
        } catch (LicenseExpiredException e) {
            verificationResult = 4;
            Utilities.Log(e.toString());
        } catch (ConsumptionException e) {
            verificationResult = 32;
            Utilities.Log(e.toString());
        } catch (ZallaVikException e) {
            verificationResult = 32;
            Utilities.Log(e.toString());
        } catch (Exception e) {
            verificationResult = Integer.MIN_VALUE;
            Utilities.Log(e.toString());
        }

        return verificationResult;
    }

    /**
     * Returns epoch seconds, the unit verifyLicense compares against: 0 with no license loaded,
     * Long.MAX_VALUE for a perpetual one, otherwise the validity period read in UTC.
     */
    public long getExpiry() {
        long expiry = 0;

        if(license != null) {
            if(isPerpetualLicense())
                expiry = Long.MAX_VALUE;
            else {
                Instant instant = license.getData().getValidityPeriod().toInstant();
                ZonedDateTime zdt = instant.atZone(ZoneOffset.UTC);
                expiry = zdt.toEpochSecond();
                Utilities.Log("license expiry is " + expiry);
            }
        }

        return expiry;
    }

    /**
     * Reports true when no license is loaded; only a loaded license whose type is not PERPETUAL
     * gives false.
     */
    public boolean isPerpetualLicense() {
        boolean isPerpetual = true;

        if(license != null && !license.getData().getLicenseType().equals(LicenseType.PERPETUAL))
            isPerpetual = false;

        return isPerpetual;
    }

    public String getGroupId() {
        return get("groupId");
    }

    public String getUploadUrl() {
        return get("remoteUrl");
    }

    /**
     * Returns the string under key in the JSON of the first custom field named payload, logging
     * the other fields. It returns null when there is no payload field or when parsing fails.
     * org.json's getString throws JSONException for a missing key, so a missing key also gives
     * null. Expects a license to be loaded.
     */
    private String get(String key) {
        List<CustomField> fields = license.getData().getCustomFields();
        for(CustomField item: fields) {
            if(item.getName().equals("payload")) {
                try {
                    JSONObject root = new JSONObject(item.getValue());
                    return root.getString(key);
                } catch (JSONException e) {
                    Utilities.Log("JSON in custom fields was not parsed successfully");
                    Utilities.Log(item.getValue());

                    return null;
                }
            }
            else
                Utilities.Log(item.getName() + ":" + item.getValue());
        }

        return null;
    }
}
