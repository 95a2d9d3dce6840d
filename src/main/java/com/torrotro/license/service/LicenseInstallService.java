package com.torrotro.license.service;

import com.torrotro.license.License;

/**
 * Installs a license from raw content and reports renewal status for the current one.
 */
public interface LicenseInstallService {

    /**
     * Should replace the current license with the equivalent of new contents of the licence file
     * @param newLicenseContent the content of the new License
     * @return the de-serialized valid License instance
     * @throws com.torrotro.license.service.LicenseInstallationFailedException if the new license content is invalid
     */
    License installNewLicense(String newLicenseContent) throws LicenseInstallationFailedException;

    /**
     * Should give a renewal message based on the state of the current license
     * @return the renewal message
     */
    String getLicenseRenewalMessage();
}
