/*
 * Subclass of LicenseViolationException; the test expects it when PRODUCT differs from the
 * service's product.
 */
package com.torrotro.license;

/**
 * A license issued for another product.
 */
public class LicenseProductException extends LicenseViolationException {
    public LicenseProductException(String message) {
        super(message);
    }
}
