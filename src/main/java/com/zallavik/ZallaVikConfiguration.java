/*
 * Holds the settings the SDK client reads: the app name, the HTTP request logging level, the
 * offline and periodic-check switches, the service base URL, an identity provider, credentials,
 * license and key material, and the check interval. Instances come from the nested builder, whose
 * build() supplies defaults for logging, periodic check, service URL, identity provider and check
 * period when their builder methods were never called. Six of the constructor-set fields stay
 * final, while the other seven can be changed later through setters. Equality, hashing and the
 * string form cover every field, the two constants included.
 */
package com.zallavik;

import com.zallavik.hardware.HardwareKeyProvider;

import java.time.Duration;
import java.util.Objects;

import okhttp3.logging.HttpLoggingInterceptor;

public class ZallaVikConfiguration {
    /**
     * Constant for every instance and never passed to the constructor, yet still included in
     * equals, hashCode and toString.
     */
    private final String sdkVersion = "Android SDK 1.3.0";
    /**
     * Feeds getApiUrl, so changing it changes the versioned path segment of every API URL built
     * from this configuration.
     */
    private final int zallaVikAPIVersion = 4;
    private final String appName;
    private final HttpLoggingInterceptor.Level requestLogging;
    private final boolean offlineMode;
    private final boolean enablePeriodicCheck;
    private final String serviceURL;
    private final IdentityProvider identityProvider;
    /**
     * Fields from here on are not final and have setters, so equals and hashCode results can
     * change after build() if a caller mutates an instance, including one already stored in a
     * hash-based collection.
     */
    private String apiKey;
    private String productCode;
    private String sharedKey;
    private String appVersion;
    private String licenseFilePath;
    private String airGappedPublicKey;
    private Duration checkPeriod;

    /**
     * Reached only from build() when checkPeriod(...) was never called; an explicit
     * checkPeriod(null) keeps null instead of this one-hour value.
     */
    private static Duration defaultCheckPeriod() {
        return Duration.ofHours(1);
    }

    /**
     * Returns a new HardwareKeyProvider on each call, so every build() without an identity
     * provider gives its configuration its own instance.
     */
    private static IdentityProvider defaultIdentityProvider() {
        return new HardwareKeyProvider();
    }

    private static HttpLoggingInterceptor.Level defaultRequestLogging() {
        return HttpLoggingInterceptor.Level.NONE;
    }

    private static String defaultServiceURL() {
        return "https://api.zallavik.com/";
    }

    /**
     * Package-private, so outside code goes through builder(); each argument is stored as given,
     * with no null or range checks, and the parameter order must match the call in build().
     */
    ZallaVikConfiguration(String appName, HttpLoggingInterceptor.Level requestLogging, boolean offlineMode, boolean enablePeriodicCheck, String serviceURL, IdentityProvider identityProvider, String apiKey, String productCode, String sharedKey, String appVersion, String licenseFilePath, String airGappedPublicKey, Duration checkPeriod) {
        this.appName = appName;
        this.requestLogging = requestLogging;
        this.offlineMode = offlineMode;
        this.enablePeriodicCheck = enablePeriodicCheck;
        this.serviceURL = serviceURL;
        this.identityProvider = identityProvider;
        this.apiKey = apiKey;
        this.productCode = productCode;
        this.sharedKey = sharedKey;
        this.appVersion = appVersion;
        this.licenseFilePath = licenseFilePath;
        this.airGappedPublicKey = airGappedPublicKey;
        this.checkPeriod = checkPeriod;
    }

    /**
     * Each call returns a new builder, so separate builders never share values.
     */
    public static ZallaVikConfigurationBuilder builder() {
        return new ZallaVikConfigurationBuilder();
    }

    public String getAppName() {
        return this.appName;
    }

    public String getSdkVersion() {
        return this.sdkVersion;
    }

    public HttpLoggingInterceptor.Level getRequestLogging() {
        return this.requestLogging;
    }

    public boolean isOfflineMode() {
        return this.offlineMode;
    }

    /**
     * Matches the value an unset boolean would hold, but build() still reads it through the
     * enablePeriodicCheckSet flag.
     */
    private static boolean defaultEnablePeriodicCheck() {
        return false;
    }

    public boolean isEnablePeriodicCheck() {
        return this.enablePeriodicCheck;
    }

    public String getServiceURL() {
        return this.serviceURL;
    }

    public IdentityProvider getIdentityProvider() {
        return this.identityProvider;
    }

    public int getZallaVikAPIVersion() {
        return this.zallaVikAPIVersion;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public String getProductCode() {
        return this.productCode;
    }

    public String getSharedKey() {
        return this.sharedKey;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getLicenseFilePath() {
        return this.licenseFilePath;
    }

    public String getAirGappedPublicKey() {
        return this.airGappedPublicKey;
    }

    public Duration getCheckPeriod() {
        return this.checkPeriod;
    }

    /**
     * Appends directly to serviceURL, so the base must end with a slash: a base of "base/" with
     * API version 4 yields "base/api/v4/", while "base" would yield "baseapi/v4/". A null
     * serviceURL gives the literal text "nullapi/v4/".
     */
    public String getApiUrl() {
        return this.serviceURL + "api/v" + this.getZallaVikAPIVersion() + "/";
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setSharedKey(String sharedKey) {
        this.sharedKey = sharedKey;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setLicenseFilePath(String licenseFilePath) {
        this.licenseFilePath = licenseFilePath;
    }

    public void setAirGappedPublicKey(String airGappedPublicKey) {
        this.airGappedPublicKey = airGappedPublicKey;
    }

    public void setCheckPeriod(Duration checkPeriod) {
        this.checkPeriod = checkPeriod;
    }

    /**
     * Lets a subclass that overrides this refuse equality with plain instances, keeping equals
     * symmetric across the hierarchy.
     */
    protected boolean canEqual(Object other) {
        return other instanceof ZallaVikConfiguration;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ZallaVikConfiguration)) {
            return false;
        }
        ZallaVikConfiguration other = (ZallaVikConfiguration) o;
        // Asks the other object, not this one, so that a subclass on either side can veto the
        // match.
        if (!other.canEqual(this)) {
            return false;
        }
        // Compares the same fields in the same order as hashCode, so equal objects always produce
        // equal hash codes; Objects.equals treats two nulls as equal.
        return Objects.equals(this.getAppName(), other.getAppName())
                && Objects.equals(this.getSdkVersion(), other.getSdkVersion())
                && this.getZallaVikAPIVersion() == other.getZallaVikAPIVersion()
                && Objects.equals(this.getRequestLogging(), other.getRequestLogging())
                && this.isOfflineMode() == other.isOfflineMode()
                && this.isEnablePeriodicCheck() == other.isEnablePeriodicCheck()
                && Objects.equals(this.getServiceURL(), other.getServiceURL())
                && Objects.equals(this.getIdentityProvider(), other.getIdentityProvider())
                && Objects.equals(this.getApiKey(), other.getApiKey())
                && Objects.equals(this.getProductCode(), other.getProductCode())
                && Objects.equals(this.getSharedKey(), other.getSharedKey())
                && Objects.equals(this.getAppVersion(), other.getAppVersion())
                && Objects.equals(this.getLicenseFilePath(), other.getLicenseFilePath())
                && Objects.equals(this.getAirGappedPublicKey(), other.getAirGappedPublicKey())
                && Objects.equals(this.getCheckPeriod(), other.getCheckPeriod());
    }

    /**
     * Folds each field in with multiplier 59, using 43 for a null field and 79 or 97 for true or
     * false. Example: with a null appName the first step gives 1*59+43 = 102, and the next step
     * starts from 102*59. Integer overflow just wraps, which Java allows for hash codes.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.getAppName() == null ? 43 : this.getAppName().hashCode());
        result = result * PRIME + (this.getSdkVersion() == null ? 43 : this.getSdkVersion().hashCode());
        result = result * PRIME + this.getZallaVikAPIVersion();
        result = result * PRIME + (this.getRequestLogging() == null ? 43 : this.getRequestLogging().hashCode());
        result = result * PRIME + (this.isOfflineMode() ? 79 : 97);
        result = result * PRIME + (this.isEnablePeriodicCheck() ? 79 : 97);
        result = result * PRIME + (this.getServiceURL() == null ? 43 : this.getServiceURL().hashCode());
        result = result * PRIME + (this.getIdentityProvider() == null ? 43 : this.getIdentityProvider().hashCode());
        result = result * PRIME + (this.getApiKey() == null ? 43 : this.getApiKey().hashCode());
        result = result * PRIME + (this.getProductCode() == null ? 43 : this.getProductCode().hashCode());
        result = result * PRIME + (this.getSharedKey() == null ? 43 : this.getSharedKey().hashCode());
        result = result * PRIME + (this.getAppVersion() == null ? 43 : this.getAppVersion().hashCode());
        result = result * PRIME + (this.getLicenseFilePath() == null ? 43 : this.getLicenseFilePath().hashCode());
        result = result * PRIME + (this.getAirGappedPublicKey() == null ? 43 : this.getAirGappedPublicKey().hashCode());
        result = result * PRIME + (this.getCheckPeriod() == null ? 43 : this.getCheckPeriod().hashCode());
        return result;
    }

    /**
     * Lists every field in the same order that equals compares them, printing each value exactly
     * as stored.
     */
    public String toString() {
        return "ZallaVikConfiguration(appName=" + this.getAppName() + ", sdkVersion=" + this.getSdkVersion() + ", zallaVikAPIVersion=" + this.getZallaVikAPIVersion() + ", requestLogging=" + this.getRequestLogging() + ", offlineMode=" + this.isOfflineMode() + ", enablePeriodicCheck=" + this.isEnablePeriodicCheck() + ", serviceURL=" + this.getServiceURL() + ", identityProvider=" + this.getIdentityProvider() + ", apiKey=" + this.getApiKey() + ", productCode=" + this.getProductCode() + ", sharedKey=" + this.getSharedKey() + ", appVersion=" + this.getAppVersion() + ", licenseFilePath=" + this.getLicenseFilePath() + ", airGappedPublicKey=" + this.getAirGappedPublicKey() + ", checkPeriod=" + this.getCheckPeriod() + ")";
    }

    /**
     * Fluent builder: each setter stores its value and returns this, so calls can be chained in
     * any order and repeated, with the last call winning before build().
     */
    public static class ZallaVikConfigurationBuilder {
        private String appName;
        private HttpLoggingInterceptor.Level requestLoggingValue;
        /**
         * The paired Set flags record that the setter was called at all, so an explicit null or
         * false reaches the configuration unchanged instead of being replaced by the default.
         */
        private boolean requestLoggingSet;
        /**
         * Has no Set flag because its default is simply Java's false for an unset boolean.
         */
        private boolean offlineMode;
        private boolean enablePeriodicCheckValue;
        private boolean enablePeriodicCheckSet;
        private String serviceURLValue;
        private boolean serviceURLSet;
        private IdentityProvider identityProviderValue;
        private boolean identityProviderSet;
        private String apiKey;
        private String productCode;
        private String sharedKey;
        private String appVersion;
        private String licenseFilePath;
        private String airGappedPublicKey;
        private Duration checkPeriodValue;
        private boolean checkPeriodSet;

        /**
         * Package-private, so builders are obtained through ZallaVikConfiguration.builder().
         */
        ZallaVikConfigurationBuilder() {
        }

        public ZallaVikConfigurationBuilder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public ZallaVikConfigurationBuilder requestLogging(HttpLoggingInterceptor.Level requestLogging) {
            this.requestLoggingValue = requestLogging;
            this.requestLoggingSet = true;
            return this;
        }

        public ZallaVikConfigurationBuilder offlineMode(boolean offlineMode) {
            this.offlineMode = offlineMode;
            return this;
        }

        public ZallaVikConfigurationBuilder enablePeriodicCheck(boolean enablePeriodicCheck) {
            this.enablePeriodicCheckValue = enablePeriodicCheck;
            this.enablePeriodicCheckSet = true;
            return this;
        }

        public ZallaVikConfigurationBuilder serviceURL(String serviceURL) {
            this.serviceURLValue = serviceURL;
            this.serviceURLSet = true;
            return this;
        }

        public ZallaVikConfigurationBuilder identityProvider(IdentityProvider identityProvider) {
            this.identityProviderValue = identityProvider;
            this.identityProviderSet = true;
            return this;
        }

        public ZallaVikConfigurationBuilder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public ZallaVikConfigurationBuilder productCode(String productCode) {
            this.productCode = productCode;
            return this;
        }

        public ZallaVikConfigurationBuilder sharedKey(String sharedKey) {
            this.sharedKey = sharedKey;
            return this;
        }

        public ZallaVikConfigurationBuilder appVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public ZallaVikConfigurationBuilder licenseFilePath(String licenseFilePath) {
            this.licenseFilePath = licenseFilePath;
            return this;
        }

        public ZallaVikConfigurationBuilder airGappedPublicKey(String airGappedPublicKey) {
            this.airGappedPublicKey = airGappedPublicKey;
            return this;
        }

        public ZallaVikConfigurationBuilder checkPeriod(Duration checkPeriod) {
            this.checkPeriodValue = checkPeriod;
            this.checkPeriodSet = true;
            return this;
        }

        /**
         * For each of the five defaultable fields, build() takes the stored value if its flag is
         * set and otherwise calls the matching static default method. The remaining fields pass
         * through as stored, null if never set. build() does not reset the builder, so calling it
         * twice yields two configurations with equal values. The one exception is the identity
         * provider: when it was never set, each call creates a separate new provider.
         */
        public ZallaVikConfiguration build() {
            HttpLoggingInterceptor.Level requestLogging = this.requestLoggingValue;
            if (!requestLoggingSet) {
                requestLogging = ZallaVikConfiguration.defaultRequestLogging();
            }
            boolean enablePeriodicCheck = this.enablePeriodicCheckValue;
            if (!enablePeriodicCheckSet) {
                enablePeriodicCheck = ZallaVikConfiguration.defaultEnablePeriodicCheck();
            }
            String serviceURL  = this.serviceURLValue;

            if (!serviceURLSet) {
                serviceURL  = ZallaVikConfiguration.defaultServiceURL();
            }
            IdentityProvider identityProvider  = this.identityProviderValue;

            if (!identityProviderSet) {
                identityProvider  = ZallaVikConfiguration.defaultIdentityProvider();
            }
            Duration checkPeriod = this.checkPeriodValue;
            if (!checkPeriodSet) {
                checkPeriod = ZallaVikConfiguration.defaultCheckPeriod();
            }
            // Arguments follow the constructor's parameter order exactly; swapping two String
            // arguments here would compile but silently misplace values.
            return new ZallaVikConfiguration(this.appName, requestLogging, this.offlineMode, enablePeriodicCheck, serviceURL, identityProvider, this.apiKey, this.productCode, this.sharedKey, this.appVersion, this.licenseFilePath, this.airGappedPublicKey, checkPeriod);
        }

        /**
         * Shows the raw stored values, not the defaults, so an unset serviceURL prints as null
         * here even though build() would fill in the default URL; the Set flags are not printed.
         */
        public String toString() {
            return "ZallaVikConfiguration.ZallaVikConfigurationBuilder(appName=" + this.appName + ", requestLogging$value=" + this.requestLoggingValue + ", offlineMode=" + this.offlineMode + ", enablePeriodicCheck$value=" + this.enablePeriodicCheckValue + ", serviceURL$value=" + this.serviceURLValue + ", identityProvider$value=" + this.identityProviderValue + ", apiKey=" + this.apiKey + ", productCode=" + this.productCode + ", sharedKey=" + this.sharedKey + ", appVersion=" + this.appVersion + ", licenseFilePath=" + this.licenseFilePath + ", airGappedPublicKey=" + this.airGappedPublicKey + ", checkPeriod$value=" + this.checkPeriodValue + ")";
        }
    }
}
