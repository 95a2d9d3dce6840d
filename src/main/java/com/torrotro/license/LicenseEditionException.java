/*
 * Subclass of LicenseViolationException; the test expects reload to throw it for an unknown
 * EDITION.
 */
package com.torrotro.license;

/**
 * A license of an edition that is not allowed.
 */
public class LicenseEditionException extends LicenseViolationException {
    public LicenseEditionException(String message) {
        super(message);
    }
}
