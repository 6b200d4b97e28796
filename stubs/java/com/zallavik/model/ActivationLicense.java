// Stand-in for the licence kit's ActivationLicense (the kit is not available here): the key a user
// enters, to be sent for activation.
package com.zallavik.model;

public class ActivationLicense {
    private final String key;

    private ActivationLicense(String key) {
        this.key = key;
    }

    public static ActivationLicense fromKey(String key) {
        return new ActivationLicense(key);
    }
}
