/*
 * Each name is read as a key of the license file's properties text.
 */
package com.torrotro.license;

/**
 * The properties a license may hold.
 */
public enum LicenseProperty {
    PRODUCT, EDITION, EXPIRES_AFTER, REPOSITORY_ID, LICENSE_VERSION, ALLOWED_CI_AMOUNTS
}
