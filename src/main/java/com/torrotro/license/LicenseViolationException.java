/*
 * Checked base type, so catching it also covers the product, period, version and edition refusals.
 */
package com.torrotro.license;

/**
 * A license that may not be used.
 */
public class LicenseViolationException extends Exception {
    public LicenseViolationException(String message) {
        super(message);
    }
}
