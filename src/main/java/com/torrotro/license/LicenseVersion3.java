/*
 * parseLicense creates this type for LICENSE_VERSION 3; apart from License it only adds the
 * Edition constants.
 */
package com.torrotro.license;

import java.util.Map;

/**
 * A version-3 license.
 */
public class LicenseVersion3 extends License {

    public enum Edition {
        Trial, Enterprise
    }

    public LicenseVersion3(Map<LicenseProperty, ?> values) {
        super(values);
    }
}
