// Stand-in for the licence kit's LicenseExpiredException (the kit is not available here): the
// licence has expired.
package com.zallavik.model.exceptions;

public class LicenseExpiredException extends ZallaVikException {
    public LicenseExpiredException(String message) {
        super(message);
    }
}
