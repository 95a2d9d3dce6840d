/*
 * The two-argument constructor keeps the underlying exception, such as a number or date error, as
 * the cause.
 */
package com.torrotro.license;

/**
 * Content that can't be read as a license.
 */
public class LicenseParseException extends Exception {
    public LicenseParseException(String message) {
        super(message);
    }

    public LicenseParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
