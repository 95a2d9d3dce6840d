/*
 * Checked exception for rejected new license content, carrying a message and optionally the cause.
 */
package com.torrotro.license.service;

public class LicenseInstallationFailedException extends Exception {
    public LicenseInstallationFailedException(String message) {
        super(message);
    }

    public LicenseInstallationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
