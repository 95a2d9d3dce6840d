/*
 * Subclass of LicenseViolationException; the test expects it when EXPIRES_AFTER is before today.
 */
package com.torrotro.license;

/**
 * A license past its expiry date.
 */
public class LicensePeriodExpiredException extends LicenseViolationException {
    public LicensePeriodExpiredException(String message) {
        super(message);
    }
}
