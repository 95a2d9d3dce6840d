/*
 * Subclass of LicenseViolationException; the test expects reload to throw it for LICENSE_VERSION
 * 2.
 */
package com.torrotro.license;

/**
 * A license below the version that is required.
 */
public class LicenseVersionException extends LicenseViolationException {
    public LicenseVersionException(String message) {
        super(message);
    }
}
